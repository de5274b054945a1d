/*
 * Describes one catalog product: price in minor currency units, spending and promotional credit
 * amounts, entitlements, and active and eligibility flags with an optional reason.
 */
package com.melvito.android.domain

data class Product(
    val id: String,
    val name: String,
    val kind: String,
    val priceMinor: Long,
    val currency: String,
    val spendingCredits: Long,
    val promotionalCredits: Long,
    val entitlements: List<String>,
    val active: Boolean,
    val eligible: Boolean,
    val eligibilityReason: String?
)

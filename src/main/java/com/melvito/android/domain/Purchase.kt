/*
 * Immutable purchase record: Long price in minor units, currency, and creation time as a string.
 */
package com.melvito.android.domain

data class Purchase(
    val id: String,
    val productName: String,
    val status: String,
    val priceMinor: Long,
    val currency: String,
    val createdAt: String,
)

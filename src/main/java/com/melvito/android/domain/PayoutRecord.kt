/*
 * Immutable record of one payout: minor-unit amounts, a free-form status string, and nullable
 * settlement time and reason.
 */
package com.melvito.android.domain

data class PayoutRecord(
    val id: String,
    val amountMinor: Long,
    val feeMinor: Long,
    val netMinor: Long,
    val status: String,
    val destinationLabel: String,
    val createdAt: String,
    val reviewableAt: String,
    val settledAt: String?,
    val reason: String?,
    val test: Boolean,
    val currency: String
)

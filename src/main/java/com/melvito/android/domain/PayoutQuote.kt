/*
 * Immutable payout quote: amount, fee and net in minor currency units, with timestamps kept as raw
 * strings.
 */
package com.melvito.android.domain

data class PayoutQuote(
    val quoteId: String,
    val amountMinor: Long,
    val feeMinor: Long,
    val netMinor: Long,
    val policyVersion: Int,
    val destinationLabel: String,
    val reviewableAt: String,
    val expiresAt: String,
    val currency: String,
    val ownerId: String? = null
)

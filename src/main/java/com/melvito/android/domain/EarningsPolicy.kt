/*
 * Holds versioned earnings and payout terms: credits valued at numerator minor units per
 * denominator credits, commission in basis points, durations in seconds.
 */
package com.melvito.android.domain

data class EarningsPolicy(
    val id: String,
    val version: Int,
    val valuationNumeratorMinor: Long,
    val valuationDenominatorCredits: Long,
    val platformCommissionBps: Int,
    val coolingSeconds: Long,
    val minimumPayoutMinor: Long,
    val payoutFeeMinor: Long,
    val payoutDelaySeconds: Long,
    val eligibilityReference: String,
    val refundFeeOnReversal: Boolean,
    val currency: String,
    val earningsBasis: String = "credit_valuation"
)

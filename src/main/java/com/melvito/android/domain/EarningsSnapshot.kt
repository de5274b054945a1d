/*
 * Bundles summary, payout list and any pending payout attempt.
 */
package com.melvito.android.domain

data class EarningsSnapshot(
    val summary: EarningsSummary,
    val payoutsEnabled: Boolean,
    val payouts: List<PayoutRecord>,
    val pending: PendingPayout?
)

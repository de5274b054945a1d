/*
 * Holds one reinvestment snapshot: whether it is enabled, the eligible balance in minor units, an
 * optional policy, the records and when it was evaluated.
 */
package com.melvito.android.domain

data class ReinvestmentSummary(
    val enabled: Boolean,
    val currency: String,
    val unit: String,
    val test: Boolean?,
    val eligibleAvailableMinor: Long,
    val policy: ReinvestmentPolicy?,
    val items: List<ReinvestmentRecord>,
    val evaluatedAt: String,
)

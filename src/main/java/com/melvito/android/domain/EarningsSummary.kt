/*
 * Carries pending, available, reserved and recovery amounts in minor units, plus feature flags,
 * optional policy, per-currency balances and earning records.
 */
package com.melvito.android.domain

data class EarningsSummary(
    val enabled: Boolean,
    val test: Boolean?,
    val earningEnabled: Boolean,
    val payoutEnabled: Boolean,
    val pendingMinor: Long,
    val availableMinor: Long,
    val reservedMinor: Long,
    val recoveryMinor: Long,
    val policy: EarningsPolicy?,
    val items: List<EarningRecord>,
    val message: String?,
    val currency: String,
    val balances: List<EarningsCurrencyBalance>
)

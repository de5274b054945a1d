/*
 * Holds pending, available, reserved and recovery minor amounts for one currency and unit.
 */
package com.melvito.android.domain

data class EarningsCurrencyBalance(
    val currency: String,
    val unit: String,
    val pendingMinor: Long,
    val availableMinor: Long,
    val reservedMinor: Long,
    val recoveryMinor: Long,
)

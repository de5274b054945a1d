/*
 * Records one earning: consumed credits, gross, commission and net minor amounts in its currency,
 * plus status, availableAt, createdAt and a test flag.
 */
package com.melvito.android.domain

data class EarningRecord(
    val id: String,
    val sourceKind: String,
    val consumedCredits: Long,
    val grossMinor: Long,
    val commissionMinor: Long,
    val netMinor: Long,
    val status: String,
    val availableAt: String,
    val createdAt: String,
    val test: Boolean,
    val currency: String,
)

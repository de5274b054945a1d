/*
 * Holds one referral's status, reward amount and creation time as required values; the programme,
 * timestamps, review and test flags default to null when absent.
 */
package com.melvito.android.domain

data class ReferralRecord(
    val id: String,
    val status: String,
    val promotionalRewardCredits: Long,
    val createdAt: String,
    val plannedRewardCredits: Long? = null,
    val programme: ReferralProgramme? = null,
    val version: Int? = null,
    val reasonCode: String? = null,
    val reviewRequired: Boolean? = null,
    val expiresAt: String? = null,
    val qualifiedAt: String? = null,
    val rewardAvailableAt: String? = null,
    val test: Boolean? = null,
)

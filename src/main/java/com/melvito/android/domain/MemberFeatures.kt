/*
 * Snapshot of a member's advanced-search and saved-requirement permissions plus entitlements,
 * stamped with when they were evaluated.
 */
package com.melvito.android.domain

data class MemberFeatures(
    val advancedSearch: Boolean,
    val reason: String,
    val savedAdvancedRequirements: Boolean,
    val restrictedSavedRequirements: Boolean,
    val entitlements: List<ActiveMemberBenefit>,
    val evaluatedAt: String,
)

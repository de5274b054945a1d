/*
 * Holds one member placement record as an immutable data-class value, with credit amounts as Long
 * and its time fields as strings.
 */
package com.melvito.android.domain

/**
 * No property has a default, so callers must supply every one, passing null explicitly for the
 * nullable ones.
 */
data class MemberPlacement(
    val id: String,
    val product: PlacementProduct,
    val costCredits: Long,
    val startsAt: String,
    val expiresAt: String,
    val endedAt: String?,
    val status: String,
    val reason: String?,
    val refundedCredits: Long,
    val creditedCredits: Long,
    val recoveryAppliedCredits: Long,
    val category: PlacementCategory?,
    val onlineLeaseExpiresAt: String?
)

/*
 * Immutable holder for gift policy terms, mixing numeric limits, descriptive text and yes/no
 * flags.
 */
package com.melvito.android.domain

data class GiftTerms(
    val policyVersion: Int,
    val quoteLifetimeSeconds: Int,
    val delivery: String,
    val receivedGiftsExpire: Boolean,
    val cancellation: String,
    val refundReviewWindowSeconds: Long,
    val refunds: String,
    val recipientEarnings: Boolean
)

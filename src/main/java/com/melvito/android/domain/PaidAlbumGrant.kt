/*
 * Holds one paid album access grant as immutable data: owner, viewer, product, credit cost, time
 * window, status and refund details.
 */
package com.melvito.android.domain

/**
 * refundPending defaults to false when omitted.
 */
data class PaidAlbumGrant(
    val id: String,
    val agreementId: String,
    val quoteId: String,
    val ownerId: String,
    val viewerId: String,
    val product: AlbumProduct,
    val costCredits: Long,
    val startsAt: String,
    val expiresAt: String,
    val endedAt: String?,
    val status: String,
    val reason: String?,
    val refund: CreditReturn,
    val refundPending: Boolean = false,
)

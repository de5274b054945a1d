/*
 * Holds one paid album request as immutable data linking owner and requester, with versions,
 * product, status and expiry.
 */
package com.melvito.android.domain

/**
 * grantId is nullable, so a request can exist without a grant.
 */
data class PaidAlbumRequest(
    val id: String,
    val albumRequestId: String,
    val ownerId: String,
    val requesterId: String,
    val ownerName: String,
    val requesterName: String,
    val version: Int,
    val offerVersion: Int,
    val product: AlbumProduct,
    val status: String,
    val createdAt: String,
    val expiresAt: String,
    val grantId: String?,
)

/*
 * Immutable quote embedding a full AlbumProduct; timestamps are plain strings while
 * deadlineElapsedMs is a Long millisecond count.
 */
package com.melvito.android.domain

data class AlbumQuote(
    val quoteId: String,
    val agreementId: String,
    val ownerId: String,
    val viewerId: String,
    val product: AlbumProduct,
    val costCredits: Long,
    val availableCredits: Long,
    val expiresAt: String,
    val evaluatedAt: String,
    val deadlineElapsedMs: Long
)

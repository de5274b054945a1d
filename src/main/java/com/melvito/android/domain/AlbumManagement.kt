/*
 * Bundles products, settings, requests, history and a nullable pending action into one immutable
 * value.
 */
package com.melvito.android.domain

data class AlbumManagement(
    val enabled: Boolean,
    val products: List<AlbumProduct>,
    val settings: AlbumSettings,
    val requests: List<PaidAlbumRequest>,
    val history: List<PaidAlbumGrant>,
    val pending: PendingAlbumAction?
)

/*
 * Immutable snapshot of an owner's album: enabled flag, offer, nullable request and grant, access,
 * and evaluation time.
 */
package com.melvito.android.domain

data class AlbumStatus(
    val enabled: Boolean,
    val ownerId: String,
    val offer: AlbumSettings,
    val request: PaidAlbumRequest?,
    val currentGrant: PaidAlbumGrant?,
    val access: PrivateAlbumAccess,
    val evaluatedAt: String,
)

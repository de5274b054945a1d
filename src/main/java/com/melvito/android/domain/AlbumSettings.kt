/*
 * Versioned settings value whose product may be null, meaning none attached.
 */
package com.melvito.android.domain

data class AlbumSettings(val ownerId: String, val version: Int, val enabled: Boolean, val product: AlbumProduct?)

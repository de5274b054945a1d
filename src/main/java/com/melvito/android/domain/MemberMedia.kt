/*
 * Holds one member media item's metadata as an immutable value. Being a data class, it gets
 * generated equality, hashing and copy, so any change is made by copying.
 */
package com.melvito.android.domain

/**
 * Callers must pass the first eleven properties, including the nullable ones. The last six default
 * to null, except authorizationCheckedAtMs, which defaults to 0.
 */
data class MemberMedia(
    val id: String,
    val ownerId: String,
    val kind: String,
    val status: String,
    val contentType: String,
    val sizeBytes: Long,
    val title: String,
    val contentPath: String?,
    val reviewNote: String?,
    val width: Int?,
    val height: Int?,
    val durationSeconds: Double? = null,
    val posterPath: String? = null,
    val conversationId: String? = null,
    val subtitles: MediaSubtitles? = null,
    val privateAccess: PrivateAlbumAccess? = null,
    val authorizationCheckedAtMs: Long = 0
)

/*
 * Declares suspending media operations for reading configuration and media lists, making and
 * deciding album requests, uploading media, requesting subtitles, handling chat media and deleting
 * by id.
 */
package com.melvito.android.domain

interface MediaRepository {
    suspend fun configuration(): MediaConfiguration
    suspend fun profile(id: String): List<MemberMedia>
    suspend fun mine(): List<MemberMedia>
    suspend fun albumRequests(): List<AlbumRequest>
    suspend fun requestAlbum(profileId: String)
    suspend fun decideAlbum(id: String, status: String)
    suspend fun uploadIntro(title: String, bytes: ByteArray, contentType: String, language: String): MemberMedia
    /**
     * Unlike uploadIntro, which takes a language, this upload takes a kind and a nullable
     * evidenceType.
     */
    suspend fun upload(kind: String, title: String, bytes: ByteArray, contentType: String, evidenceType: String?): MemberMedia
    /**
     * expectedModelReference defaults to null, so callers can pass only the expected provider.
     */
    suspend fun requestSubtitles(id: String, expectedProvider: String, expectedModelReference: String? = null)
    suspend fun unboundChat(conversationId: String): List<MemberMedia>
    suspend fun uploadChat(conversationId: String, bytes: ByteArray, contentType: String): MemberMedia
    suspend fun delete(id: String)
}

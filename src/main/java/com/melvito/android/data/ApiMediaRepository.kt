/*
 * Implements the media repository on top of the HTTP client, turning JSON responses into
 * configuration, member media and album-request values. Uploads follow a fixed order: POST the
 * metadata to get an upload slot, PUT the raw bytes to the returned path, then POST a completion
 * call whose response becomes the result. Subtitle requests first re-read the server configuration
 * and go ahead only if it still matches what the caller expects. Size, type and language limits
 * are checked locally before any network call.
 */
package com.melvito.android.data

import android.os.SystemClock

import com.melvito.android.domain.AlbumRequest
import com.melvito.android.domain.MediaConfiguration
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.MemberMedia

import org.json.JSONObject

class ApiMediaRepository(private val api: ApiClient) : MediaRepository {
    /**
     * Rejects any subtitle provider outside the three listed values. Every other field is read
     * strictly and throws if absent, except the model reference, which may be null.
     */
    override suspend fun configuration(): MediaConfiguration { val j=api.obj("GET","media/configuration"); val provider=j.getString("subtitleProvider"); require(provider in listOf("local","openai","unavailable")) {"Media processing configuration is unavailable."}; return MediaConfiguration(j.getBoolean("introVideoEnabled"),provider,j.getString("subtitleLanguage"),j.getLong("maximumVideoBytes"),j.getInt("maximumVideoSeconds"),j.nullableString("subtitleModelReference")) }
    /**
     * The elapsed-realtime timestamp is taken once before the request and passed to every parsed
     * item, so all records in one list share the same reference time.
     */
    private suspend fun records(path:String): List<MemberMedia> { val started = SystemClock.elapsedRealtime(); return api.list(path).objects().map { mediaFromJson(it, started) } }
    override suspend fun mine(): List<MemberMedia> =records("me/photos")
    override suspend fun profile(id: String): List<MemberMedia> =records("profiles/$id/photos")
    /**
     * Allowed sizes are 1 to 8,388,608 bytes (8 × 1024 × 1024), so an empty array also fails.
     * evidenceType is sent only when it is non-null.
     */
    override suspend fun upload(kind: String, title: String, bytes: ByteArray, contentType: String, evidenceType: String?): MemberMedia { require(bytes.size in 1..8*1024*1024){"Choose an image smaller than 8 MB."}; val body=JSONObject().put("kind",kind).put("title",title).put("contentType",contentType).put("sizeBytes",bytes.size).apply{ if(evidenceType!=null)put("evidenceType",evidenceType) }; return api.obj("POST","me/photos",body).completeUpload(bytes,contentType) }
    /**
     * Accepts up to 41,943,040 bytes, only MP4 or WebM, and only the "en" or "th" language codes.
     * Any failed check gives the same message.
     */
    override suspend fun uploadIntro(title: String, bytes: ByteArray, contentType: String, language: String): MemberMedia { require(bytes.size in 1..40*1024*1024 && contentType in listOf("video/mp4","video/webm") && language in listOf("en","th")){"Choose a supported video smaller than 40 MB."}; val body=JSONObject().put("kind","intro_video").put("title",title).put("contentType",contentType).put("sizeBytes",bytes.size).put("language",language); return api.obj("POST","me/photos",body).completeUpload(bytes,contentType) }
    override suspend fun uploadChat(conversationId: String, bytes: ByteArray, contentType: String): MemberMedia { require(bytes.size in 1..8*1024*1024 && contentType in listOf("image/jpeg","image/png","image/webp")){"Choose an image smaller than 8 MB."}; val body=JSONObject().put("contentType",contentType).put("sizeBytes",bytes.size); return api.obj("POST","conversations/$conversationId/media",body).completeUpload(bytes,contentType) }
    override suspend fun unboundChat(conversationId: String): List<MemberMedia> = api.list("conversations/$conversationId/media").objects().map { mediaFromJson(it) }
    override suspend fun requestSubtitles(id: String, expectedProvider: String, expectedModelReference: String?) {
        val current = configuration()
        // Throws IllegalStateException if the provider or model reference has changed since the
        // caller's consent, or if the provider is "unavailable".
        check(current.subtitleProvider == expectedProvider && current.subtitleModelReference == expectedModelReference && expectedProvider in listOf("local","openai")) { "Subtitle processing has changed. Review the current consent before trying again." }
        val body = JSONObject().put("language","en").put("processingConsent",true).put("expectedProvider",expectedProvider).apply { if (expectedModelReference != null) put("expectedModelReference", expectedModelReference) }
        api.obj("POST","media/$id/subtitles",body)
    }
    /**
     * Sends no bytes unless the server asks for PUT to exactly "/media/{id}/content" for the id it
     * just returned.
     */
    private suspend fun JSONObject.completeUpload(bytes: ByteArray, contentType: String): MemberMedia { val id = getJSONObject("media").getString("id"); val upload = getJSONObject("upload"); require(upload.getString("method") == "PUT" && upload.getString("path") == "/media/$id/content") {"The image upload was not authorized."}; api.putBytes(upload.getString("path"), bytes, contentType); return mediaFromJson(api.obj("POST","media/$id/complete")) }
    override suspend fun delete(id: String) { api.obj("DELETE","me/photos/$id") }
    override suspend fun albumRequests(): List<AlbumRequest> = api.list("me/album-requests").objects().map { AlbumRequest(it.getString("id"),it.getString("ownerId"),it.getString("requesterId"),it.getString("status"),it.getString("createdAt"),it.nullableString("accessMode"),it.nullableString("paidAgreementId")) }
    override suspend fun requestAlbum(profileId: String) { api.obj("POST","profiles/$profileId/album-requests") }
    /**
     * The status string is sent as given, with no local check of its value.
     */
    override suspend fun decideAlbum(id: String, status: String) { api.obj("PATCH","album-requests/$id",JSONObject().put("status",status)) }
}

/*
 * ApiClient sends JSON requests through OkHttp to a base URL and attaches a bearer token from a
 * SessionStore. It renews that token with a refresh token when it is about to expire or after a
 * 401, then retries the request once. Member-id checks run before and after each network step, so
 * a response is dropped when the stored session changes to another member. A mutex lets only one
 * refresh run at a time. Raw byte upload and image download skip JSON parsing and do not follow
 * redirects, and the top-level helpers check media paths and read org.json values.
 */
package com.melvito.android.data

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Instant
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Removes one known API prefix and then a leading slash, and returns the rest only when it is
 * exactly media/<id>/content. For example "/api/platform/media/ab-1/content" gives
 * "media/ab-1/content", and "media/ab-1/poster" gives null.
 */
fun protectedMediaPath(path: String): String? {
    val trimmed = path.removePrefix("/api/platform/").removePrefix("/api/native/v1/").removePrefix("/")
    val expected = Regex("media/[a-zA-Z0-9-]+/content")
    return trimmed.takeIf { expected.matches(it) }
}

/**
 * Works like protectedMediaPath but also accepts the poster and subtitles assets. The result is
 * relative to the base URL, so imageBytes can pass it to url().
 */
fun protectedMediaAssetPath(path: String): String? {
    val trimmed = path.removePrefix("/api/platform/").removePrefix("/api/native/v1/").removePrefix("/")
    val expected = Regex("media/[a-zA-Z0-9-]+/(content|poster|subtitles)")
    return trimmed.takeIf { expected.matches(it) }
}

/**
 * strings keeps one entry per index and turns non-string values into their text; objects skips
 * entries that are not objects, so its result can be shorter than the array.
 */
fun JSONArray.strings(): List<String> = List(length()) { optString(it) }
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * An absent key and an explicit JSON null both give null; any other value gives its text.
 */
fun JSONObject.nullableString(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * Every network call runs on ioDispatcher. Transport must be HTTPS unless allowCleartext is set.
 */
class ApiClient(
    private val credentials: SessionStore,
    private val baseUrl: String = "https://live.service.example/api/native/v1/",
    internal val allowCleartext: Boolean = false,
    internal val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(25, TimeUnit.SECONDS)
        .build(),
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Only one refreshSession runs at a time. When several requests fail with 401 together, the
    // first one refreshes, and the rest see that the token has changed and return at once.
    private val refreshLock = Mutex()

    // The leading slash is dropped so the path resolves under the base path and not the host root.
    // toHttpUrl throws IllegalArgumentException on a malformed result.
    fun url(path: String): HttpUrl = "$baseUrl${path.removePrefix("/")}".toHttpUrl()

    // A null expectedMemberId passes only when there is no session or the stored session has a
    // null memberId.
    private fun requireMember(expectedMemberId: String?) {
        val session = credentials.readSession()
        if (session?.memberId != expectedMemberId) throw ApiException("session_changed", "Your session changed. Try again.", 409)
    }

    // Returns null with no session. The session is read again after a possible refresh, because
    // refreshing replaces the stored token.
    suspend fun accessToken(expectedMemberId: String? = null): String? {
        val session = credentials.readSession() ?: return null
        if (expectedMemberId != null && session.memberId != expectedMemberId) {
            throw ApiException("session_changed", "Your session changed. Try again.", 409)
        }
        // Renew ahead of time when the token expires within the next 30 seconds.
        val expiring = session.expiresAt?.let { runCatching { Instant.parse(it).isBefore(Instant.now().plusSeconds(30)) }.getOrDefault(false) } == true
        if (expiring && session.refreshToken != null) refreshSession(session.token, session.memberId)
        val current = credentials.readSession()
        if (expectedMemberId != null && current?.memberId != expectedMemberId) {
            throw ApiException("session_changed", "Your session changed. Try again.", 409)
        }
        return current?.token
    }

    // Returns true when the stored token already differs from failedToken, because another caller
    // has refreshed it. Returns false with no session or no refresh token. The default failedToken
    // is read when the call is made.
    suspend fun refreshSession(failedToken: String? = credentials.readToken(), expectedMemberId: String? = null): Boolean = refreshLock.withLock {
        val current = credentials.readSession() ?: return false
        if (expectedMemberId != null && current.memberId != expectedMemberId) throw ApiException("session_changed", "Your session changed. Try again.", 409)
        if (current.token != failedToken) return true
        val refreshToken = current.refreshToken ?: return false
        val response = try { withContext(ioDispatcher) {
            execute("POST", url("auth/refresh"), JSONObject().put("refreshToken", refreshToken).toString().toRequestBody("application/json; charset=utf-8".toMediaType()), null)
        } } catch (error: ApiException) {
            // Any status except 401 or 403 passes through unchanged. A rejected refresh clears the
            // session and reports unauthorized, unless clearing fails while some session still
            // exists, which means another caller replaced it.
            if (error.status !in setOf(401, 403)) throw error
            if (!credentials.compareAndSet(current.token, null) && credentials.readSession() != null) {
                throw ApiException("session_changed", "Your session changed. Try again.", 409)
            }
            throw ApiException("unauthorized", "Please sign in again.", 401)
        }
        val data = response.optJSONObject("data") ?: throw ApiException("invalid_session", "Unable to renew your session.", 401)
        val member = data.optJSONObject("member")
        val renewedMemberId = member?.nullableString("id")
        // A renewed session must belong to the same member. When the stored memberId is null, any
        // returned id is accepted.
        if (current.memberId != null && renewedMemberId != current.memberId) {
            credentials.compareAndSet(current.token, null)
            throw ApiException("invalid_session", "Please sign in again.", 401)
        }
        // getString throws JSONException when the response has no token. The new session is stored
        // only if compareAndSet succeeds against the token read at the start.
        if (!credentials.compareAndSet(current.token, StoredSession(data.getString("token"), data.nullableString("refreshToken"), data.nullableString("expiresAt"), renewedMemberId))) {
            throw ApiException("session_changed", "Your session changed. Try again.", 409)
        }
        true
    }

    // A blocking call, so callers wrap it in withContext(ioDispatcher).
    private fun execute(method: String, url: HttpUrl, body: RequestBody?, token: String?): JSONObject {
        require(allowCleartext || url.isHttps) { "Secure transport is required" }
        val request = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .apply { if (token != null) header("Authorization", "Bearer $token") }
            .method(method, body).build()
        client.newCall(request).execute().use { result ->
            val raw = result.body?.string().orEmpty()
            // A body that is not JSON gives invalid_response with the HTTP code, even when the
            // status is a success.
            val json = try { JSONObject(raw) } catch (_: Exception) {
                throw ApiException("invalid_response", "The service returned an unreadable response.", result.code)
            }
            if (!result.isSuccessful) {
                // The fallback code and message apply only when there is no error object. A key
                // missing inside that object gives empty text.
                val error = json.optJSONObject("error")
                throw ApiException(error?.optString("code") ?: "request_failed", error?.optString("message") ?: "Please try again.", result.code)
            }
            return json
        }
    }

    // Returns the response's data value, which may be a JSONObject, a JSONArray or a plain value.
    suspend fun request(method: String, path: String, body: JSONObject? = null, query: Map<String, String> = emptyMap(), expectedMemberId: String? = null): Any {
        // These endpoints are sent without a token and are never retried on 401.
        val publicAuth = path in setOf("auth/login", "auth/register", "auth/verify", "auth/refresh", "auth/demo", "auth/resend", "auth/password-reset/request", "auth/password-reset/confirm")
        require(!publicAuth || expectedMemberId == null) { "Public authentication cannot carry a member binding." }
        // Without an explicit binding, the request binds to the member of the session stored at
        // call time.
        val boundMemberId = if (publicAuth) null else expectedMemberId ?: credentials.readSession()?.memberId
        return withContext(ioDispatcher) {
            val builder = url(path).newBuilder()
            // Blank query values are dropped and are not sent empty.
            query.filterValues { it.isNotBlank() }.forEach { (key, value) -> builder.addQueryParameter(key, value) }
            val requestUrl = builder.build()
            if (!publicAuth) requireMember(boundMemberId)
            val requestToken = if (publicAuth) null else accessToken(boundMemberId)
            // Checked again because accessToken may have refreshed the session.
            if (!publicAuth) requireMember(boundMemberId)
            // POST, PATCH and PUT always send a JSON body, an empty object when none is given.
            // Other methods send no body.
            val payload = if (method in setOf("POST", "PATCH", "PUT")) (body ?: JSONObject()).toString().toRequestBody("application/json; charset=utf-8".toMediaType()) else null
            val response = try {
                execute(method, requestUrl, payload, requestToken)
            } catch (error: ApiException) {
                if (!publicAuth) requireMember(boundMemberId)
                // Only a 401 on a non-public path leads to a single refresh followed by a single
                // retry.
                if (error.status != 401 || publicAuth) throw error
                if (!refreshSession(requestToken, boundMemberId)) {
                    requireMember(boundMemberId)
                    // When renewal fails, the token that was rejected is cleared so later calls
                    // stop sending it.
                    requestToken?.let { credentials.compareAndSet(it, null) }
                    throw error
                }
                requireMember(boundMemberId)
                val renewed = credentials.readSession() ?: throw ApiException("unauthorized", "Please sign in again.", 401)
                if (renewed.memberId != boundMemberId) throw ApiException("session_changed", "Your session changed. Try again.", 409)
                try {
                    execute(method, requestUrl, payload, renewed.token)
                } catch (retryError: ApiException) {
                    requireMember(boundMemberId)
                    // A second 401 with the renewed token also clears the session.
                    if (retryError.status == 401) credentials.compareAndSet(renewed.token, null)
                    throw retryError
                }
            }
            if (!publicAuth) requireMember(boundMemberId)
            // A response without a data key gives an empty object.
            response.opt("data") ?: JSONObject()
        }
    }

    // Has no member binding and no 401 refresh-and-retry, unlike request.
    suspend fun putBytes(path: String, bytes: ByteArray, contentType: String) = withContext(ioDispatcher) {
        val token = accessToken() ?: throw ApiException("unauthorized", "Please sign in again.", 401)
        val requestUrl = url(path)
        require(allowCleartext || requestUrl.isHttps)
        val request = Request.Builder().url(requestUrl)
            .header("Authorization", "Bearer $token")
            .header("Cache-Control", "no-store")
            .put(bytes.toRequestBody(contentType.toMediaType()))
            .build()
        // Redirects are not followed for authenticated uploads.
        client.newBuilder().followRedirects(false).followSslRedirects(false).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // Error bodies are parsed on a best-effort basis; an unreadable body leads to
                    // the upload_failed fallback.
                    val error = try { JSONObject(response.body?.string().orEmpty()).optJSONObject("error") } catch (_: Throwable) { null }
                    throw ApiException(error?.optString("code") ?: "upload_failed", error?.optString("message") ?: "Unable to upload this media.", response.code)
                }
            }
    }

    // Only normalized content or poster paths are fetched; subtitles and any other path fail with
    // IOException before a token is read.
    suspend fun imageBytes(path: String): ByteArray = withContext(ioDispatcher) {
        val id = protectedMediaAssetPath(path)
        if (id == null || id.endsWith("/subtitles")) throw IOException("This image is unavailable.")
        val token = accessToken() ?: throw ApiException("unauthorized", "Please sign in again.", 401)
        val request = Request.Builder().url(url(id)).header("Authorization", "Bearer $token").header("Cache-Control", "no-store").build()
        // Redirects are not followed for authenticated downloads.
        client.newBuilder().followRedirects(false).followSslRedirects(false).build()
            .newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw ApiException("image_unavailable", "This image is unavailable.", response.code)
                // Parameters such as "; charset" are removed before the media type is compared. A
                // missing Content-Type header is rejected.
                require((response.header("Content-Type").orEmpty().substringBefore(';')) in setOf("image/jpeg", "image/png", "image/webp")) { "Invalid image response." }
                val input = response.body?.byteStream() ?: throw IOException("Image unavailable")
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    // The 8 MiB limit is checked before each write. For example, with 8 MiB minus
                    // 100 bytes already buffered, a further 8192-byte read throws
                    // IllegalArgumentException.
                    require(output.size() + read <= 8 * 1024 * 1024) { "Image exceeds the supported size." }
                    output.write(buffer, 0, read)
                }
                output.toByteArray()
            }
    }

    // A data value of another type gives an empty result. list takes no member binding, so it
    // binds to the current session's member.
    suspend fun obj(method: String, path: String, body: JSONObject? = null, expectedMemberId: String? = null): JSONObject = request(method, path, body, expectedMemberId = expectedMemberId) as? JSONObject ?: JSONObject()
    suspend fun list(path: String, query: Map<String, String> = emptyMap()): JSONArray = request("GET", path, query = query) as? JSONArray ?: JSONArray()
}

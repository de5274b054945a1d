/*
 * Streams server-sent platform events for a member as a Flow of PlatformEvent, reconnects after
 * failures, and posts presence updates. Each collection reads the current access token, opens an
 * SSE request that resumes from the last event id seen, and maps each JSON message to a
 * PlatformEvent. Closes and network errors end the flow with an error that retryWhen turns into a
 * delayed reconnect, while a 401 reconnects only if the session refresh succeeds. The cursor and
 * owner fields persist across calls.
 */
package com.melvito.android.data

import com.melvito.android.domain.PlatformEvent
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.retryWhen
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.sse.EventSource
import okhttp3.sse.EventSourceListener
import okhttp3.sse.EventSources
import org.json.JSONObject

class PlatformRealtime(private val api: ApiClient) {

    /**
     * A read timeout of zero disables it, since the event stream stays open between messages.
     */
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(0, TimeUnit.SECONDS).build()

    @Volatile private var cursor: String? = null

    private var owner: String? = null

    fun events(memberId: String): Flow<PlatformEvent> {

        // Clears the resume cursor when the member changes, so one member's Last-Event-ID is never
        // sent for another.
        if (owner != memberId) { owner = memberId; cursor = null }

        // Records the token this attempt used, which is passed to refreshSession after a 401.
        var attemptedToken: String? = null

        return callbackFlow<PlatformEvent> {

            val accepted = api.accessToken()

                ?: throw ApiException("unauthorized", "Please sign in again.", 401)

            attemptedToken = accepted

            val request = Request.Builder()

                .url(api.url("events"))

                // Credentials go in the Authorization header.

                .header("Authorization", "Bearer " + accepted)

                .header("Accept", "text/event-stream")

                .header("Cache-Control", "no-cache")

                .apply { cursor?.let { header("Last-Event-ID", it) } }

                .build()

            val source = EventSources.createFactory(client).newEventSource(request, object : EventSourceListener() {

                override fun onOpen(eventSource: EventSource, response: Response) { trySend(PlatformEvent(id = null, type = "stream.connected")) }

                override fun onEvent(eventSource: EventSource, id: String?, type: String?, data: String) {

                    // Messages whose data is not valid JSON are dropped, and the payload falls
                    // back to the envelope itself when it has no data object.
                    val envelope = runCatching { JSONObject(data) }.getOrNull() ?: return

                    val payload = envelope.optJSONObject("data") ?: envelope

                    (id ?: envelope.nullableString("id"))?.let { cursor = it }

                    trySend(PlatformEvent(

                        id = id ?: envelope.nullableString("id"),

                        type = envelope.nullableString("type") ?: type ?: "unknown",

                        resourceId = payload.nullableString("callId") ?: payload.nullableString("mediaId") ?: payload.nullableString("messageId") ?: payload.nullableString("caseId") ?: payload.nullableString("bookingId") ?: payload.nullableString("id"),

                        conversationId = payload.nullableString("conversationId"),

                        memberId = payload.nullableString("memberId") ?: payload.nullableString("senderId"),

                        typing = payload.takeIf { it.has("typing") }?.optBoolean("typing"),

                        online = payload.takeIf { it.has("online") }?.optBoolean("online"),

                        expiresAt = payload.nullableString("expiresAt")))

                }

                override fun onClosed(eventSource: EventSource) { trySend(PlatformEvent(id = null, type = "stream.disconnected")); close(IOException("Realtime connection closed")) }

                override fun onFailure(eventSource: EventSource, t: Throwable?, response: Response?) {

                    trySend(PlatformEvent(id = null, type = "stream.disconnected"))

                    // Only 401 and 403 become ApiException; a 403 then stops retries as a 4xx,
                    // while any other failure is an IOException that retries.
                    close(if (response?.code in listOf(401, 403)) ApiException("unauthorized", "Please sign in again.", response!!.code) else IOException("Realtime connection interrupted"))

                }

            })

            // Cancels the event source when the flow is closed or its collector stops.
            awaitClose { source.cancel() }

        }.retryWhen { cause, attempt ->

            val reauthenticated = when ((cause as? ApiException)?.status) {

                401 -> api.refreshSession(attemptedToken, memberId)

                in 400..499 -> false

                else -> cause is IOException

            }

            // The retry delay is 1 s at attempt 0 and 8 s at attempt 3; from attempt 5 the shift
            // gives 32 s, so the cap yields 30 s.
            if (!reauthenticated) return@retryWhen false

            // Exponential backoff, capped at 30 seconds.
            delay(minOf(1_000L shl minOf(attempt, 5L).toInt(), 30_000L)); true

        }

    }

    suspend fun presence(conversationId: String? = null, typing: Boolean = false) { api.obj("POST", "presence", JSONObject().apply { conversationId?.let { put("conversationId", it) }; put("typing", typing) }) }

}

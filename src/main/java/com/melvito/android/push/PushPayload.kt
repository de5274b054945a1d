/*
 * Turns a raw data-message map into a PushPayload and returns null on any unexpected value, so
 * callers simply drop the message.
 */
package com.melvito.android.push

import java.time.Instant

data class PushPayload(
    val type: String,
    val eventId: String,
    val expiresAt: String,
    val callId: String?,
    val conversationId: String?
) {
    companion object {
        /**
         * Example: with now at 12:00Z, an expiresAt of 12:00Z is rejected because it is not after
         * now. One exactly 24 h later passes because it is not after the limit.
         */
        fun parse(data: Map<String, String>, now: Instant = Instant.now()): PushPayload? {
            val type = data["type"].takeIf {
                it == "incoming_call" || it == "message"
            } ?: return null
            // A missing eventId becomes an empty string, which fails the 1 to 128 character rule.
            val eventId = data["eventId"].takeIf { Regex("[A-Za-z0-9:_-]{1,128}").matches(it.orEmpty()) }
                ?: return null
            val expiresAt = data["expiresAt"] ?: return null
            val expiration = runCatching { Instant.parse(expiresAt) }.getOrNull() ?: return null
            // Accept only payloads that expire within the next 24 hours.
            if (!expiration.isAfter(now) || expiration.isAfter(now.plusSeconds(86_400))) return null

            val callId = parseId(data, "callId")
            val conversationId = parseId(data, "conversationId")
            // The ID that the type requires must be present and well formed. The other ID is kept
            // when valid and is otherwise null.
            if ((type == "incoming_call" && callId == null) || (type == "message" && conversationId == null)) {
                return null
            }
            return PushPayload(type, eventId, expiresAt, callId, conversationId)
        }

        private fun parseId(data: Map<String, String>, key: String): String? {
            return data[key]?.takeIf { Regex("[A-Za-z0-9_-]{1,128}").matches(it) }
        }
    }
}

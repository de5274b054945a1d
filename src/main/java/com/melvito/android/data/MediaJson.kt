/*
 * Parses a media JSON object into MemberMedia with nested subtitles and private access. The
 * caller's check time is stored on the media and passed to privateAccessFromJson, so both carry
 * the same time.
 */
package com.melvito.android.data

import com.melvito.android.domain.MediaSubtitles
import com.melvito.android.domain.MemberMedia
import org.json.JSONObject

/**
 * authorizationCheckedAtMs defaults to 0. Only id is required at the top level, and a missing
 * sizeBytes reads 0.
 */
fun mediaFromJson(j: JSONObject, authorizationCheckedAtMs: Long = 0L): MemberMedia {
    // width, height and durationSeconds check has and isNull first, because optInt and optDouble
    // would turn an absent value into 0 or NaN instead of null.
    return MemberMedia(
        id = j.getString("id"),
        ownerId = j.optString("ownerId"),
        kind = j.optString("kind"),
        status = j.optString("status"),
        contentType = j.optString("contentType"),
        sizeBytes = j.optLong("sizeBytes"),
        title = j.optString("title"),
        contentPath = j.nullableString("contentPath"),
        reviewNote = j.nullableString("reviewNote"),
        width = if (j.has("width") && !j.isNull("width")) j.optInt("width") else null,
        height = if (j.has("height") && !j.isNull("height")) j.optInt("height") else null,
        durationSeconds = if (j.has("durationSeconds") && !j.isNull("durationSeconds")) j.optDouble("durationSeconds") else null,
        posterPath = j.nullableString("posterPath"),
        conversationId = j.nullableString("conversationId"),
        subtitles = j.optJSONObject("subtitles")?.run {
            // Subtitles need language and status. A version of -1 fails require, and an absent
            // humanEdited reads false.
            MediaSubtitles(
                language = getString("language"),
                status = getString("status"),
                contentPath = nullableString("contentPath"),
                version = if (has("version") && !isNull("version")) getInt("version").also { require(it >= 0) } else null,
                humanEdited = optBoolean("humanEdited", false)
            )
        },
        privateAccess = j.optJSONObject("privateAccess")?.let { privateAccessFromJson(it, authorizationCheckedAtMs) },
        authorizationCheckedAtMs = authorizationCheckedAtMs
    )
}

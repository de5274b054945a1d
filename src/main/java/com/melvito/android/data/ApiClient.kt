package com.melvito.android.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * Only the first matching API prefix is stripped, then one leading slash. For example,
 * "/api/platform/media/ab-1/content" gives "media/ab-1/content". Any other shape gives null.
 */
fun protectedMediaPath(path: String): String? {
    val trimmed = path.removePrefix("/api/platform/").removePrefix("/api/native/v1/").removePrefix("/")
    val expected = Regex("media/[a-zA-Z0-9-]+/content")
    return trimmed.takeIf { expected.matches(it) }
}

fun protectedMediaAssetPath(path: String): String? {
    val trimmed = path.removePrefix("/api/platform/").removePrefix("/api/native/v1/").removePrefix("/")
    val expected = Regex("media/[a-zA-Z0-9-]+/(content|poster|subtitles)")
    return trimmed.takeIf { expected.matches(it) }
}

fun JSONArray.strings(): List<String> = List(length()) { optString(it) }
/**
 * Entries that are not objects are dropped.
 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

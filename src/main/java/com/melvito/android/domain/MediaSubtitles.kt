/*
 * Describes one subtitle track; version defaults to null and humanEdited to false.
 */
package com.melvito.android.domain

data class MediaSubtitles(
    val language: String,
    val status: String,
    val contentPath: String?,
    val version: Int? = null,
    val humanEdited: Boolean = false
)

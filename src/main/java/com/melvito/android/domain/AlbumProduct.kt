/*
 * Immutable product record; equality compares all eight fields, including version and active.
 */
package com.melvito.android.domain

data class AlbumProduct(val id: String, val version: Int, val name: String, val credits: Long, val durationSeconds: Long, val requestValiditySeconds: Long, val fundingBucket: String, val active: Boolean)

/*
 * Immutable media settings; subtitleModelReference is the only optional value and defaults to null
 * when omitted.
 */
package com.melvito.android.domain

data class MediaConfiguration(
    val introVideoEnabled: Boolean,
    val subtitleProvider: String,
    val subtitleLanguage: String,
    val maximumVideoBytes: Long,
    val maximumVideoSeconds: Int,
    val subtitleModelReference: String? = null
)

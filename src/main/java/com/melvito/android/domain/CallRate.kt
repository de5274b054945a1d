/*
 * Pairs a mode with an optional per-minute amount; unit defaults to credit.
 */
package com.melvito.android.domain

data class CallRate(val mode: String, val creditsPerMinute: Long?, val unit: String = "credit")

/*
 * Immutable paid-call rate: a per-minute credit charge with its time limits, all durations counted
 * in seconds.
 */
package com.melvito.android.domain

data class PaidCallRate(
    val id: String,
    val name: String,
    val version: Int,
    val creditsPerMinute: Long,
    val maxDurationSeconds: Long,
    val reconnectGraceSeconds: Long,
    val evidenceLeaseSeconds: Long,
    val rounding: String,
    val fundingBucket: String,
    val unit: String,
    val active: Boolean,
    val scope: CallPriceScope? = null,
    val pricingBinding: CallPriceBinding? = null
)

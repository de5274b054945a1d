/*
 * Holds one placement product's kind, credits, duration and funding; reinvestment fields default
 * to null when omitted.
 */
package com.melvito.android.domain

data class PlacementProduct(val id: String, val version: Int, val name: String, val kind: String, val credits: Long, val durationSeconds: Long, val fundingBucket: String, val categoryField: String?, val onlineLeaseSeconds: Int?, val active: Boolean, val reinvestmentCurrency: String? = null, val reinvestmentTest: Boolean? = null)

/*
 * Reinvestment result tying a quote id and request id to its values, status, reversal flag and
 * revoked and recovery credit counts.
 */
package com.melvito.android.domain

data class ReinvestmentRecord(val id: String, val quoteId: String, val requestId: String, val values: ReinvestmentValues, val status: String, val sourceReversed: Boolean, val revokedCredits: Long, val recoveryCredits: Long, val createdAt: String)

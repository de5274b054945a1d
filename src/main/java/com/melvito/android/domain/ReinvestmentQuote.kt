/*
 * Quote pairing reinvestment values with an expiry string; ownerId defaults to null when omitted.
 */
package com.melvito.android.domain

data class ReinvestmentQuote(val quoteId: String, val values: ReinvestmentValues, val expiresAt: String, val ownerId: String? = null)

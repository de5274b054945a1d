package com.melvito.android.domain

/**
 * Quote for one bundle offer; expiresAt is kept as a raw string.
 */
data class BundleQuote(
    val quoteId: String,
    val offer: BundleOffer,
    val expiresAt: String,
    /** The member the quote was generated for, or null when not given. */
    val ownerId: String? = null,
)

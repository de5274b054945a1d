/*
 * Immutable claim linking quote and request ids to an embedded BundleOffer.
 */
package com.melvito.android.domain

data class BundleClaim(
    val id: String,
    val quoteId: String,
    val requestId: String,
    val offer: BundleOffer,
    val promotionalCredits: Long,
    val createdAt: String,
)

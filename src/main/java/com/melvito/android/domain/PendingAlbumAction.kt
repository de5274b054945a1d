/*
 * Bundles one album action with its member, owner and request ids, product, and optional offer
 * version, quote and grant ids.
 */
package com.melvito.android.domain

class PendingAlbumAction(
    val memberId: String,
    val action: String,
    val requestId: String,
    val ownerId: String,
    val product: AlbumProduct,
    val offerVersion: Int? = null,
    val quoteId: String? = null,
    val grantId: String? = null,
) {
    /**
     * A fixed string replaces every field value in string output.
     */
    override fun toString(): String = "PendingAlbumAction(redacted)"
}

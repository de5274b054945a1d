/*
 * Holds a placement action with its ids and product; the quote and placement ids may be null.
 */
package com.melvito.android.domain

class PendingPlacement(val ownerId: String, val action: String, val requestId: String, val quoteId: String?, val placementId: String?, val product: PlacementProduct, val onlinePresenceAccepted: Boolean,) {
    override fun toString(): String = "PendingPlacement(redacted)"
}

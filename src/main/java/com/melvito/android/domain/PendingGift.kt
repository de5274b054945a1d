/*
 * Holds a gift's owner, quote and request ids; termsAccepted defaults to null rather than false.
 */
package com.melvito.android.domain

class PendingGift(
    val ownerId: String,
    val quoteId: String,
    val requestId: String,
    val termsAccepted: Boolean? = null,
) {
    override fun toString(): String = "PendingGift(redacted)"
}

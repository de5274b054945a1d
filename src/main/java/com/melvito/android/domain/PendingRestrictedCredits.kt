/*
 * Holds a restricted-credits request's owner, kind, quote and request ids.
 */
package com.melvito.android.domain

class PendingRestrictedCredits(
    val ownerId: String,
    val kind: String,
    val quoteId: String,
    val requestId: String,
) {
    override fun toString(): String = "PendingRestrictedCredits(redacted)"
}

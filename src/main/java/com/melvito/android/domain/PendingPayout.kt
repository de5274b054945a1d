/*
 * Holds a payout's owner, quote and request ids, which toString hides.
 */
package com.melvito.android.domain

class PendingPayout(
    val ownerId: String,
    val quoteId: String,
    val requestId: String,
) { override fun toString(): String = "PendingPayout(redacted)" }

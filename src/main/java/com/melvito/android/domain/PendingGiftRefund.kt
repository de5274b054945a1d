/*
 * Holds a gift refund's owner, gift and request ids and its reason.
 */
package com.melvito.android.domain

class PendingGiftRefund(
    val ownerId: String,
    val giftId: String,
    val requestId: String,
    val reason: String,
) { override fun toString(): String = "PendingGiftRefund(redacted)" }

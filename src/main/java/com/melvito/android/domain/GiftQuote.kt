/*
 * A priced offer of one product from payer to recipient within a conversation, with its cost, the
 * payer's available credits and an expiry time.
 */
package com.melvito.android.domain

data class GiftQuote(
    val quoteId: String,
    val conversationId: String,
    val payerId: String,
    val recipientId: String,
    val product: GiftProduct,
    val costCredits: Long,
    val availableCredits: Long,
    val expiresAt: String
)

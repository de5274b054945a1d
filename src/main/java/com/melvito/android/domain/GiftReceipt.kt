/*
 * Records a sent gift: sender and recipient, the conversation, the product and credit cost, its
 * status and creation time, and optional refund details that default to null.
 */
package com.melvito.android.domain

data class GiftReceipt(
    val id: String,
    val conversationId: String,
    val senderId: String,
    val recipientId: String,
    val product: GiftProduct,
    val costCredits: Long,
    val status: String,
    val createdAt: String,
    val refundStatus: String? = null,
    val refund: CreditReturn? = null
)

package com.melvito.android.domain

/**
 * A quote for a paid call between a payer and a recipient in a conversation.
 * Credit amounts are whole numbers.
 */
data class PaidCallQuote(
    val quoteId: String,
    val conversationId: String,
    val payerId: String,
    val recipientId: String,
    val rate: PaidCallRate,
    val maximumHoldCredits: Long,
    val minimumChargeCredits: Long,
    val availableCredits: Long,
    val expiresAt: String,
    val billableCondition: String
)

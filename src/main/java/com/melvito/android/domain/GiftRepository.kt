/*
 * Contract for gifting: reading a snapshot, setting whether gifts are accepted, quoting and
 * sending gifts, handling refunds, and recovering pending attempts.
 */
package com.melvito.android.domain

interface GiftRepository {
    suspend fun snapshot(): GiftSnapshot
    suspend fun preferences(acceptGifts: Boolean)
    suspend fun quote(conversationId: String, giftId: String): GiftQuote
    /**
     * Takes the GiftQuote returned by quote, so a quote must be fetched first.
     */
    suspend fun send(quote: GiftQuote, termsAccepted: Boolean): GiftReceipt
    fun pendingAttempt(): PendingGift?
    fun pendingRefundAttempt(): PendingGiftRefund?
    suspend fun recover(): GiftReceipt?
    suspend fun refundRequest(giftId: String): GiftRefundRequest?
    suspend fun requestRefund(giftId: String, reason: String): GiftRefundRequest
    suspend fun recoverRefund(): GiftRefundRequest?
    fun erasePending(ownerId: String)
}

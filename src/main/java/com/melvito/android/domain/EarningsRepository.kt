/*
 * Declares earnings access; request takes the PayoutQuote that quote builds for a minor-unit
 * amount.
 */
package com.melvito.android.domain

interface EarningsRepository {
    suspend fun snapshot(): EarningsSnapshot
    suspend fun quote(amountMinor: Long): PayoutQuote
    suspend fun request(quote: PayoutQuote): PayoutRecord
    suspend fun recover(): PayoutRecord
    fun pendingAttempt(): PendingPayout?
    fun erasePending(ownerId: String)
}

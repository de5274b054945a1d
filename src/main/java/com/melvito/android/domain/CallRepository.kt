/*
 * Declares suspending operations spanning a member call from catalogue and quote through request,
 * answer, join, billing and end. Only ownEarningTerms has a default body, and it throws
 * IllegalStateException through error() unless an implementation overrides it.
 */
package com.melvito.android.domain

import org.json.JSONException

interface CallRepository {
    suspend fun calls(conversationId: String? = null): List<MemberCall>
    suspend fun get(id: String): MemberCall
    suspend fun catalogue(conversationId: String? = null): CallCatalogue
    @Throws(JSONException::class)
    suspend fun quote(conversationId: String, rateId: String, expectedRateVersion: Int? = null): PaidCallQuote
    @Throws(JSONException::class)
    suspend fun request(conversationId: String, quoteId: String? = null): MemberCall
    @Throws(JSONException::class)
    suspend fun accept(id: String, rateVersion: Int? = null): MemberCall
    suspend fun decline(id: String): MemberCall
    @Throws(JSONException::class)
    suspend fun joinGrant(id: String): CallJoinGrant
    @Throws(JSONException::class)
    suspend fun billing(id: String): PaidCallBilling?
    @Throws(JSONException::class)
    suspend fun ownEarningTerms(id: String): OwnCallEarningTerms = error("Recipient earning terms are unavailable.")
    @Throws(JSONException::class)
    suspend fun end(id: String, reason: String? = null): MemberCall
}

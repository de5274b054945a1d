package com.melvito.android.data

import com.melvito.android.domain.CallCatalogue
import com.melvito.android.domain.CallJoinGrant
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.OwnCallEarningTerms
import com.melvito.android.domain.PaidCallBilling
import com.melvito.android.domain.PaidCallQuote

import org.json.JSONObject

/**
 * Call repository backed by the member API (`calls/…` and `me/earnings/calls/…`).
 */
class ApiCallRepository(private val api: ApiClient) : CallRepository {
    override suspend fun catalogue(conversationId: String?): CallCatalogue {
        // A null conversationId sends no query parameter at all.
        val query = conversationId?.let { mapOf("conversationId" to it) } ?: emptyMap()
        // The cast throws if the response is not a JSON object. getBoolean and getJSONArray throw
        // if "enabled", "unmeteredEnabled" or "items" is missing.
        val j = api.request("GET", "calls/catalogue", query = query) as JSONObject
        return CallCatalogue(
            enabled = j.getBoolean("enabled"),
            unmeteredEnabled = j.getBoolean("unmeteredEnabled"),
            items = j.getJSONArray("items").objects().map { it.paidRateFromJson() },
        )
    }

    override suspend fun quote(conversationId: String, rateId: String, expectedRateVersion: Int?): PaidCallQuote {
        // When expectedRateVersion is null the key is left out rather than sent as null.
        val body = JSONObject().put("conversationId", conversationId).put("rateId", rateId)
            .apply { expectedRateVersion?.let { put("expectedRateVersion", it) } }
        return api.obj("POST", "calls/quote", body).paidQuoteFromJson()
    }

    override suspend fun billing(id: String): PaidCallBilling =
        api.obj("GET", "calls/$id/billing").paidBillingFromJson()

    // The server must answer with the terms of the call that was asked for.
    override suspend fun ownEarningTerms(id: String): OwnCallEarningTerms =
        api.obj("GET", "me/earnings/calls/$id").ownCallEarningTermsFromJson()
            .also { require(it.callId == id) }

    override suspend fun calls(conversationId: String?): List<MemberCall> {
        val query = conversationId?.let { mapOf("conversationId" to it) } ?: emptyMap()
        return api.list("calls", query).objects().map { it.callFromJson() }
    }

    override suspend fun get(id: String): MemberCall =
        api.obj("GET", "calls/$id").callFromJson()

    override suspend fun request(conversationId: String, quoteId: String?): MemberCall {
        // A null quoteId leaves "quoteId" out of the body.
        val body = JSONObject().put("conversationId", conversationId)
            .apply { quoteId?.let { put("quoteId", it) } }
        return api.obj("POST", "calls", body).callFromJson()
    }

    override suspend fun accept(id: String, rateVersion: Int?): MemberCall =
        api.obj("POST", "calls/$id/accept", JSONObject().apply {
            // Billing acceptance and the rate version are sent together, and only when a rate
            // version is given. With null the body is an empty object, so no billing acceptance is
            // sent.
            rateVersion?.let { put("billingAccepted", true).put("rateVersion", it) }
        }).callFromJson()

    override suspend fun decline(id: String): MemberCall =
        api.obj("POST", "calls/$id/decline").callFromJson()

    override suspend fun end(id: String, reason: String?): MemberCall =
        api.obj("POST", "calls/$id/end", JSONObject().apply {
            // A null reason sends an empty object.
            reason?.let { put("reason", it) }
        }).callFromJson()

    override suspend fun joinGrant(id: String): CallJoinGrant {
        // Every grant field is read with getString, so a response missing any of them throws
        // instead of giving a partial grant.
        val j = api.obj("GET", "calls/$id/token")
        return CallJoinGrant(
            serverUrl = j.getString("serverUrl"),
            participantToken = j.getString("participantToken"),
            roomName = j.getString("roomName"),
            expiresAt = j.getString("expiresAt"),
        )
    }
}

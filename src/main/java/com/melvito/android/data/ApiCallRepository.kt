package com.melvito.android.data

import com.melvito.android.domain.CallCatalogue
import com.melvito.android.domain.CallJoinGrant
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.OwnCallEarningTerms
import com.melvito.android.domain.PaidCallBilling
import com.melvito.android.domain.PaidCallQuote

import org.json.JSONObject
import com.melvito.android.domain.CallPriceBinding
import com.melvito.android.domain.CallPriceScope
import com.melvito.android.domain.CallRate
import com.melvito.android.domain.IncludedAppointmentCall
import com.melvito.android.domain.PaidCallRate
import java.time.Duration
import java.time.Instant

/**
 * Call repository backed by the member API (`calls/…` and `me/earnings/calls/…`).
 */
class ApiCallRepository(private val api: ApiClient) : CallRepository {
    /**
     * Sends the conversation id as a query parameter only when one is given; with null, no query
     * parameters go out. Every item must pass paidRateFromJson, so one invalid item makes the
     * whole catalogue call throw.
     */
    override suspend fun catalogue(conversationId: String?): CallCatalogue {
        val query = conversationId?.let { mapOf("conversationId" to it) } ?: emptyMap()
        // The cast throws ClassCastException if the response body is not a JSON object.
        val j = api.request("GET", "calls/catalogue", query = query) as JSONObject
        return CallCatalogue(
            enabled = j.getBoolean("enabled"),
            unmeteredEnabled = j.getBoolean("unmeteredEnabled"),
            items = j.getJSONArray("items").objects().map { paidRateFromJson(it) },
        )
    }

    /**
     * The expected rate version is added to the body only when it is non-null. The response goes
     * through paidQuoteFromJson, so an unverifiable quote throws instead of returning.
     */
    override suspend fun quote(conversationId: String, rateId: String, expectedRateVersion: Int?): PaidCallQuote {
        val body = JSONObject().put("conversationId", conversationId).put("rateId", rateId)
            .apply { expectedRateVersion?.let { put("expectedRateVersion", it) } }
        return paidQuoteFromJson(api.obj("POST", "calls/quote", body))
    }

    override suspend fun billing(id: String): PaidCallBilling =
        paidBillingFromJson(api.obj("GET", "calls/$id/billing"))

    // The server must answer with the terms of the call that was asked for.
    override suspend fun ownEarningTerms(id: String): OwnCallEarningTerms =
        ownCallEarningTermsFromJson(api.obj("GET", "me/earnings/calls/$id"))
            .also { require(it.callId == id) }

    /**
     * The conversation filter follows the same rule as catalogue: it is left out when null. Each
     * listed call is checked by callFromJson, and any failure rejects the whole list.
     */
    override suspend fun calls(conversationId: String?): List<MemberCall> {
        val query = conversationId?.let { mapOf("conversationId" to it) } ?: emptyMap()
        return api.list("calls", query).objects().map { callFromJson(it) }
    }

    override suspend fun get(id: String): MemberCall =
        callFromJson(api.obj("GET", "calls/$id"))

    /**
     * The quote id is left out of the body when null, so a request can be made with or without a
     * prior quote.
     */
    override suspend fun request(conversationId: String, quoteId: String?): MemberCall {
        val body = JSONObject().put("conversationId", conversationId)
            .apply { quoteId?.let { put("quoteId", it) } }
        return callFromJson(api.obj("POST", "calls", body))
    }

    /**
     * When rateVersion is null the body is an empty object. When it is set, billingAccepted=true
     * is sent together with that version, so billing is only accepted against a specific rate
     * version.
     */
    override suspend fun accept(id: String, rateVersion: Int?): MemberCall =
        callFromJson(api.obj("POST", "calls/$id/accept", JSONObject().apply {
            rateVersion?.let { put("billingAccepted", true).put("rateVersion", it) }
        }))

    override suspend fun decline(id: String): MemberCall =
        callFromJson(api.obj("POST", "calls/$id/decline"))

    /**
     * The reason is left out of the body when null.
     */
    override suspend fun end(id: String, reason: String?): MemberCall =
        callFromJson(api.obj("POST", "calls/$id/end", JSONObject().apply {
            reason?.let { put("reason", it) }
        }))

    /**
     * All four fields are required strings. A missing one makes getString throw JSONException, and
     * expiresAt is kept as text without being parsed.
     */
    override suspend fun joinGrant(id: String): CallJoinGrant {
        val j = api.obj("GET", "calls/$id/token")
        return CallJoinGrant(
            serverUrl = j.getString("serverUrl"),
            participantToken = j.getString("participantToken"),
            roomName = j.getString("roomName"),
            expiresAt = j.getString("expiresAt"),
        )
    }
}

/**
 * Accepts a paid rate only when its terms match the single supported billing model; anything else
 * throws IllegalArgumentException. A missing key makes getLong, getString or getBoolean throw
 * JSONException before the require message is reached.
 */
fun paidRateFromJson(j: JSONObject): PaidCallRate {
    // Examples: creditsPerMinute 0 is rejected, reconnectGraceSeconds 0 is allowed, and rounding
    // other than cumulative_floor is rejected.
    require(
        j.getLong("creditsPerMinute") > 0 &&
            j.getLong("maxDurationSeconds") > 0 &&
            j.getLong("reconnectGraceSeconds") >= 0 &&
            j.getLong("evidenceLeaseSeconds") > 0 &&
            j.getString("rounding") == "cumulative_floor" &&
            j.getString("fundingBucket") == "spending" &&
            j.getString("unit") == "CREDIT" &&
            j.getBoolean("fiatConfigured") == false &&
            j.getBoolean("earningsConfigured") == false,
    ) { "The call terms could not be verified." }
    // Scope is optional. When it is present, its time window is checked first, then both category
    // lists.
    val scope = j.optJSONObject("scope")?.let { raw ->
        val startsAt = raw.nullableString("startsAt")
        val endsAt = raw.nullableString("endsAt")
        // startsAt and endsAt must both be present or both absent, so a half-open window is
        // rejected.
        require((startsAt == null) == (endsAt == null))
        if (startsAt != null && endsAt != null) {
            val duration = Duration.between(Instant.parse(startsAt), Instant.parse(endsAt))
            // The window must be positive and at most 366 days. Equal start and end is rejected as
            // zero, 366 days passes and 367 days fails. Malformed instants make Instant.parse
            // throw.
            require(!duration.isNegative && !duration.isZero && duration <= Duration.ofDays(366))
        }
        val payers = raw.readCategoryIds("payerCategoryIds")
        val recipients = raw.readCategoryIds("recipientCategoryIds")
        CallPriceScope(payers, recipients, startsAt, endsAt)
    }
    // Only these four kinds are accepted. The two promotion kinds also need a scope with endsAt,
    // and through the pairing rule above that means a fully bounded window.
    val pricing = j.optJSONObject("pricingBinding")?.let { raw ->
        val kind = raw.getString("kind")
        require(kind in setOf("standard", "category", "promotion", "category_promotion"))
        require(kind !in setOf("promotion", "category_promotion") || scope?.endsAt != null)
        CallPriceBinding(
            kind = kind,
            payerAssignmentVersion = raw.readVersion("payerAssignmentVersion"),
            payerCategoryVersion = raw.readVersion("payerCategoryVersion"),
            recipientAssignmentVersion = raw.readVersion("recipientAssignmentVersion"),
            recipientCategoryVersion = raw.readVersion("recipientCategoryVersion"),
        )
    }
    // Field values are read again from the JSON after validation. Active is not checked, so
    // inactive rates still parse.
    return PaidCallRate(
        id = j.getString("id"),
        name = j.getString("name"),
        version = j.getInt("version"),
        creditsPerMinute = j.getLong("creditsPerMinute"),
        maxDurationSeconds = j.getLong("maxDurationSeconds"),
        reconnectGraceSeconds = j.getLong("reconnectGraceSeconds"),
        evidenceLeaseSeconds = j.getLong("evidenceLeaseSeconds"),
        rounding = j.getString("rounding"),
        fundingBucket = j.getString("fundingBucket"),
        unit = j.getString("unit"),
        active = j.getBoolean("active"),
        scope = scope,
        pricingBinding = pricing,
    )
}

/**
 * Reads a required array of category ids and rejects more than 20 entries, duplicates, or blank
 * strings. For example, ["a","a"] fails, [" "] fails and an empty array passes.
 */
private fun JSONObject.readCategoryIds(name: String): List<String> {
    val array = getJSONArray(name)
    return List(array.length()) { index -> array.getString(index) }
        .also { ids -> require(ids.size <= 20 && ids.distinct().size == ids.size && ids.none(String::isBlank)) }
}

/**
 * An absent or JSON-null version becomes null. A present version must be an int of 0 or more, so
 * -1 is rejected.
 */
private fun JSONObject.readVersion(name: String): Int? {
    if (!has(name) || isNull(name)) return null
    return getInt(name).also { require(it >= 0) }
}

/**
 * The quote must hold a positive maximum, non-negative available credits, exactly zero minimum
 * charge and the provider_confirmed_media condition.
 */
fun paidQuoteFromJson(j: JSONObject): PaidCallQuote {
    require(
        j.getLong("maximumHoldCredits") > 0 &&
            j.getLong("availableCredits") >= 0 &&
            j.getLong("minimumChargeCredits") == 0L &&
            j.getString("billableCondition") == "provider_confirmed_media",
    ) { "The call quote could not be verified." }
    // The nested rate goes through the full rate checks, so a quote with unsupported terms fails
    // here too.
    val rate = paidRateFromJson(j.getJSONObject("rate"))
    val quotedExpiry = Instant.parse(j.getString("expiresAt"))
    // When the rate has a bounded scope, the quote may not expire after the scope ends. Expiry
    // equal to endsAt passes, and one second later fails. Unscoped rates skip this check.
    require(
        rate.scope?.endsAt == null ||
            !quotedExpiry.isAfter(Instant.parse(rate.scope.endsAt)),
    ) { "The quoted expiry exceeds the displayed offer window." }
    // minimumChargeCredits is written as 0 directly, which matches the value the require above has
    // already enforced.
    return PaidCallQuote(
        quoteId = j.getString("quoteId"),
        conversationId = j.getString("conversationId"),
        payerId = j.getString("payerId"),
        recipientId = j.getString("recipientId"),
        rate = rate,
        maximumHoldCredits = j.getLong("maximumHoldCredits"),
        minimumChargeCredits = 0,
        availableCredits = j.getLong("availableCredits"),
        expiresAt = j.getString("expiresAt"),
        billableCondition = j.getString("billableCondition"),
    )
}

/**
 * Only metered records in one of the five listed states, with fiat not configured, are accepted.
 * The nested rate is validated by paidRateFromJson.
 */
fun paidBillingFromJson(j: JSONObject): PaidCallBilling {
    require(
        j.getBoolean("metered") &&
            j.getString("state") in listOf(
                "reserved",
                "active",
                "reconnecting",
                "terminating",
                "settled",
            ) &&
            j.getBoolean("fiatConfigured") == false,
    ) { "The call billing record could not be verified." }
    // reason and settledAt may be absent. The numeric and boolean fields are required and are not
    // range-checked here.
    return PaidCallBilling(
        callId = j.getString("callId"),
        payerId = j.getString("payerId"),
        recipientId = j.getString("recipientId"),
        rate = paidRateFromJson(j.getJSONObject("rate")),
        state = j.getString("state"),
        confirmedBillableMs = j.getLong("confirmedBillableMs"),
        chargedCredits = j.getLong("chargedCredits"),
        heldCredits = j.getLong("heldCredits"),
        maximumHoldCredits = j.getLong("maximumHoldCredits"),
        remainingDurationMs = j.getLong("remainingDurationMs"),
        terminate = j.getBoolean("terminate"),
        reason = j.nullableString("reason"),
        settledAt = j.nullableString("settledAt"),
        earningsConfigured = j.getBoolean("earningsConfigured"),
    )
}

/**
 * Accepts only one combination of earning basis, rounding and refund treatment, and funding must
 * be required.
 */
fun ownCallEarningTermsFromJson(j: JSONObject): OwnCallEarningTerms {
    require(
        j.getString("earningsBasis") == "allocated_capture" &&
            j.getString("rounding") == "floor_member" &&
            j.getString("refundTreatment") == "full_earning_reversal" &&
            j.getBoolean("fundingRequired"),
    ) { "Unsupported recipient earning terms." }
    // Both values are read through appointmentInt and appointmentLong rather than directly with
    // getInt or getLong.
    val commissionBps = appointmentInt(j, "platformCommissionBps")
    val coolingSeconds = appointmentLong(j, "coolingSeconds")
    val currency = j.getString("currency")
    // Commission must lie in 0..10_000, so 2_500 passes and 10_001 fails. Cooling may be zero but
    // not negative, and only USD or THB is accepted.
    require(commissionBps in 0..10_000 && coolingSeconds >= 0 && currency in setOf("USD", "THB"))
    return OwnCallEarningTerms(
        callId = j.getString("callId"),
        platformCommissionBps = commissionBps,
        coolingSeconds = coolingSeconds,
        currency = currency,
        test = j.getBoolean("test"),
    )
}

/**
 * Validates the call's rate mode first, then the optional appointment, then the cross-rules that
 * apply to prepaid appointments.
 */
fun callFromJson(j: JSONObject): MemberCall {
    val r = j.getJSONObject("rate")
    val mode = r.getString("mode")
    // credits is null when the key is absent or JSON null. For prepaid_appointment it is read
    // through appointmentLong, and for other modes through getLong.
    val credits = if (r.has("creditsPerMinute") && !r.isNull("creditsPerMinute"))
        when (mode) {
            "prepaid_appointment" -> appointmentLong(r, "creditsPerMinute")
            else -> r.getLong("creditsPerMinute")
        }
    else null
    // Unknown modes are rejected, and metered requires positive credits. Metered with no credits
    // counts as 0 and fails, while unmetered with no credits passes.
    require(mode in listOf("unmetered", "metered", "prepaid_appointment") && (mode != "metered" || (credits ?: 0L) > 0)) {
        "The call rate could not be verified."
    }
    // An appointment object is only allowed for prepaid_appointment, and it must be included,
    // carry zero additional charge and require an explicit join. For example, an appointment on a
    // metered call throws.
    val appointment = j.optJSONObject("appointment")?.let { raw ->
        require(
            mode == "prepaid_appointment" &&
                raw.getBoolean("included") &&
                appointmentLong(raw, "additionalChargeCredits") == 0L &&
                raw.getBoolean("requiresExplicitJoin"),
        )
        // Rejects a malformed join deadline before it is kept as text.
        Instant.parse(raw.getString("joinClosesAt"))
        IncludedAppointmentCall(raw.getString("bookingId"), raw.getString("appointmentId"), raw.getString("joinClosesAt"))
    }
    // A prepaid appointment call must carry an appointment, zero or no credits, unit "credit", and
    // zero charged credits and zero billable seconds. This keeps an included call from showing any
    // per-minute cost.
    require(
        mode != "prepaid_appointment" || (
            appointment != null &&
                (credits ?: 0L) == 0L &&
                r.getString("unit") == "credit" &&
                appointmentLong(j, "chargedCredits") == 0L &&
                appointmentLong(j, "billableSeconds") == 0L
            ),
    ) { "The included appointment cannot acquire an extra minute charge." }
    // billableSeconds and chargedCredits use optLong, which defaults to 0 when the key is missing.
    // The other timestamps are optional strings, while the creation and expiry times are required.
    return MemberCall(
        id = j.getString("id"),
        conversationId = j.getString("conversationId"),
        initiatorId = j.getString("initiatorId"),
        recipientId = j.getString("recipientId"),
        status = j.getString("status"),
        createdAt = j.getString("createdAt"),
        expiresAt = j.getString("expiresAt"),
        acceptedAt = j.nullableString("acceptedAt"),
        connectedAt = j.nullableString("connectedAt"),
        endedAt = j.nullableString("endedAt"),
        rate = CallRate(
            mode = mode,
            creditsPerMinute = credits,
            unit = r.getString("unit"),
        ),
        billableSeconds = j.optLong("billableSeconds"),
        chargedCredits = j.optLong("chargedCredits"),
        reason = j.nullableString("reason"),
        appointment = appointment,
    )
}

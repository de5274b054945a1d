// Stand-in for the platform's server: calls (catalogue, quotes, ringing, joining, metered billing and settlement), used by the tests and the start.
package com.melvito.backend

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

internal class Call(
    val id: String, val conversationId: String, val initiatorId: String, val recipientId: String,
    val mode: String, val rate: JSONObject?, val createdAt: Instant, val expiresAt: Instant, val appointment: JSONObject? = null,
) {
    var status = "ringing"
    var acceptedAt: Instant? = null
    var connectedAt: Instant? = null
    var endedAt: Instant? = null
    var reason: String? = null
    var held = 0L
    var charged = 0L
    var billableSeconds = 0L
    var settledAt: Instant? = null
    val joined = LinkedHashSet<String>()
    val active get() = status in setOf("ringing", "accepted", "connecting", "connected", "reconnecting")
    val members get() = listOf(initiatorId, recipientId)
}

/**
 * There is no media server here: a member "joins" by fetching a join grant, and once both have joined
 * the call counts as connected; the time from then on is the confirmed billable time.
 */
internal class Calls(private val s: StandInServer) {
    val calls = LinkedHashMap<String, Call>()
    private val config get() = s.seed.getJSONObject("catalogue").getJSONObject("calls")

    init { routes() }

    private fun rate(id: String) = config.getJSONArray("rates").objects().byId(id)?.copy()?.apply {
        put("rounding", "cumulative_floor").put("fundingBucket", "spending").put("unit", "CREDIT").put("fiatConfigured", false).put("earningsConfigured", false)
    } ?: throw missing("call rate")

    private fun maxHold(rate: JSONObject) = rate.getLong("creditsPerMinute") * rate.getLong("maxDurationSeconds") / 60

    private fun billableSeconds(c: Call): Long {
        val from = c.connectedAt ?: return 0
        val seconds = Duration.between(from, c.endedAt ?: s.now()).seconds
        return seconds.coerceIn(0, c.rate?.getLong("maxDurationSeconds") ?: Long.MAX_VALUE)
    }

    private fun charge(c: Call) = if (c.mode == "metered") billableSeconds(c) * c.rate!!.getLong("creditsPerMinute") / 60 else 0

    /** Applies time: an unanswered call is missed; a metered call stops at its maximum duration. */
    private fun tick(c: Call): Call {
        if (c.status == "ringing" && !c.expiresAt.isAfter(s.now())) {
            end(c, "missed", "no_answer")
            s.accounts.members[c.recipientId]?.let { r -> s.accounts.notify(r, "missed_call", "Missed call from ${s.accounts.members[c.initiatorId]?.name}", "") }
        }
        if (c.status == "connected" && c.mode == "metered" && billableSeconds(c) >= c.rate!!.getLong("maxDurationSeconds")) end(c, "ended", "max_duration")
        if (c.appointment != null && c.active && !Instant.parse(c.appointment.str("joinClosesAt")).isAfter(s.now())) end(c, "ended", "appointment_window_closed")
        return c
    }

    /** Ends [c]; a metered call is settled at once: the charge is kept, the rest of the hold returns, and the recipient earns the charge. */
    private fun end(c: Call, status: String, reason: String?) {
        val cap = c.rate?.let { rate -> c.connectedAt?.plusSeconds(rate.getLong("maxDurationSeconds")) }
        c.endedAt = listOfNotNull(s.now(), cap).min()
        c.status = status; c.reason = reason
        c.billableSeconds = billableSeconds(c)
        if (c.mode == "metered") {
            c.charged = charge(c)
            s.accounts.members[c.initiatorId]?.let { s.money.move(it, "spending", c.held - c.charged, "call_release", "Call settled: ${c.charged} credits charged") }
            if (c.charged > 0) s.accounts.members[c.recipientId]?.let { s.money.addEarning(it, "call", c.charged) }
            c.settledAt = s.now()
        }
        s.emit(c.members, "call.updated", obj("callId" to c.id, "conversationId" to c.conversationId, "status" to c.status))
    }

    fun callJson(c: Call): JSONObject {
        tick(c)
        val rate = when (c.mode) {
            "metered" -> obj("mode" to "metered", "creditsPerMinute" to c.rate!!.getLong("creditsPerMinute"), "unit" to "CREDIT")
            "prepaid_appointment" -> obj("mode" to "prepaid_appointment", "creditsPerMinute" to 0, "unit" to "credit")
            else -> obj("mode" to "unmetered", "creditsPerMinute" to null, "unit" to "CREDIT")
        }
        val json = obj("id" to c.id, "conversationId" to c.conversationId, "initiatorId" to c.initiatorId, "recipientId" to c.recipientId, "status" to c.status,
            "createdAt" to c.createdAt.toString(), "expiresAt" to c.expiresAt.toString(), "acceptedAt" to c.acceptedAt?.toString(), "connectedAt" to c.connectedAt?.toString(),
            "endedAt" to c.endedAt?.toString(), "rate" to rate, "billableSeconds" to (if (c.mode == "metered") billableSeconds(c) else 0),
            "chargedCredits" to (if (c.mode == "metered") (if (c.active) charge(c) else c.charged) else 0), "reason" to c.reason)
        c.appointment?.let { json.put("appointment", it) }
        return json
    }

    /** A join grant for [m]; when both members hold one, the call is connected. */
    fun join(c: Call, m: Member): JSONObject {
        c.joined += m.id
        if (c.joined.containsAll(c.members) && c.connectedAt == null) {
            c.connectedAt = s.now(); c.status = "connected"
            s.emit(c.members, "call.updated", obj("callId" to c.id, "conversationId" to c.conversationId, "status" to c.status))
        }
        // With no media server here, the grant is fixed: a loopback address, a room name built
        // from the call id, and an hour's expiry counted from now rather than from the call.
        return obj("serverUrl" to "wss://127.0.0.1/livekit", "participantToken" to s.token(), "roomName" to "room-${c.id}", "expiresAt" to s.now().plusSeconds(3600).toString())
    }

    /** The meeting call included in a paid appointment: already accepted, nothing charged per minute. */
    fun included(b: JSONObject): Call {
        val payer = b.str("payerId"); val other = b.str("otherId")
        val conversation = s.chat.between(payer, other) ?: Conversation(s.nextId("conv"), listOf(payer, other), s.now()).also { s.chat.conversations[it.id] = it }
        val call = Call(s.nextId("call"), conversation.id, payer, other, "prepaid_appointment", null, s.now(), b.instant("endsAt"),
            obj("included" to true, "additionalChargeCredits" to 0, "requiresExplicitJoin" to true, "joinClosesAt" to b.str("endsAt"),
                "bookingId" to b.str("id"), "appointmentId" to b.str("appointmentId")))
        call.status = "accepted"; call.acceptedAt = s.now()
        calls[call.id] = call
        return call
    }

    private fun callFor(m: Member, id: String) = calls[id]?.takeIf { m.id in it.members }?.let(::tick) ?: throw missing("call")

    private fun routes() {
        s.route("GET", "calls/catalogue") { r ->
            r.query["conversationId"]?.takeIf { it.isNotEmpty() }?.let { s.chat.conversationFor(r.me, it) }
            obj("enabled" to config.getBoolean("enabled"), "unmeteredEnabled" to config.getBoolean("unmeteredEnabled"),
                "items" to arr(config.getJSONArray("rates").objects().map { rate(it.str("id")) }.filter { it.getBoolean("active") }))
        }
        s.route("POST", "calls/quote") { r ->
            val c = s.chat.conversationFor(r.me, r.need("conversationId"))
            val recipient = s.accounts.visible(r.me, c.other(r.me.id))
            val rate = rate(r.need("rateId"))
            if (!rate.getBoolean("active") || r.body.has("expectedRateVersion") && r.long("expectedRateVersion") != rate.getLong("version")) throw Fail(409, "call_terms_changed", "The call rate changed.")
            s.money.quote("call", r.me, 120, obj("conversationId" to c.id, "payerId" to r.me.id, "recipientId" to recipient.id, "rate" to rate,
                "maximumHoldCredits" to maxHold(rate), "minimumChargeCredits" to 0, "availableCredits" to r.me.spending, "billableCondition" to "provider_confirmed_media"))
        }
        s.route("GET", "calls") { r ->
            val conversation = r.query["conversationId"].orEmpty()
            arr(calls.values.filter { r.me.id in it.members && (conversation.isEmpty() || it.conversationId == conversation) }.reversed().map(::callJson))
        }
        s.route("GET", "calls/{id}") { r -> callJson(callFor(r.me, r["id"])) }
        s.route("POST", "calls") { r ->
            val c = s.chat.conversationFor(r.me, r.need("conversationId"))
            val recipient = s.accounts.visible(r.me, c.other(r.me.id))
            if (calls.values.map(::tick).any { it.active && (it.members.contains(r.me.id) || it.members.contains(recipient.id)) && it.appointment == null })
                throw Fail(409, "call_in_progress", "One of you is already in a call.")
            val quoteId = r.text("quoteId")
            val call = if (quoteId.isEmpty()) {
                if (!config.getBoolean("unmeteredEnabled")) throw Fail(403, "unmetered_disabled", "Free calls are not available.")
                Call(s.nextId("call"), c.id, r.me.id, recipient.id, "unmetered", null, s.now(), s.now().plusSeconds(45))
            } else {
                val q = s.money.takeQuote("call", r.me, quoteId, "call_quote_expired")
                if (q.str("conversationId") != c.id) throw Fail(409, "call_quote_expired", "This quote is for another conversation.")
                val rate = rate(q.getJSONObject("rate").str("id"))
                if (rate.getInt("version") != q.getJSONObject("rate").getInt("version")) throw Fail(409, "call_terms_changed", "The call rate changed.")
                s.money.move(r.me, "spending", -maxHold(rate), "call_hold", "Held for a call with ${recipient.name}")
                s.money.forget(q)
                Call(s.nextId("call"), c.id, r.me.id, recipient.id, "metered", rate, s.now(), s.now().plusSeconds(45)).also { it.held = maxHold(rate) }
            }
            calls[call.id] = call
            s.emit(call.members, "call.created", obj("callId" to call.id, "conversationId" to c.id, "status" to call.status, "memberId" to r.me.id, "expiresAt" to call.expiresAt.toString()))
            callJson(call)
        }
        s.route("POST", "calls/{id}/accept") { r ->
            val c = callFor(r.me, r["id"])
            if (c.recipientId != r.me.id) throw Fail(403, "forbidden", "Only the member being called can answer.")
            if (c.status != "ringing") throw Fail(409, "call_not_ringing", "This call is no longer ringing.")
            if (c.mode == "metered" && (!r.flag("billingAccepted") || r.body.optInt("rateVersion", -1) != c.rate!!.getInt("version")))
                throw Fail(409, "call_terms_changed", "Review the call terms before answering.")
            c.status = "accepted"; c.acceptedAt = s.now()
            s.emit(c.members, "call.updated", obj("callId" to c.id, "conversationId" to c.conversationId, "status" to c.status))
            callJson(c)
        }
        s.route("POST", "calls/{id}/decline") { r ->
            val c = callFor(r.me, r["id"])
            if (c.recipientId != r.me.id) throw Fail(403, "forbidden", "Only the member being called can decline.")
            if (c.status != "ringing") throw Fail(409, "call_not_ringing", "This call is no longer ringing.")
            end(c, "declined", "declined")
            callJson(c)
        }
        s.route("POST", "calls/{id}/end") { r ->
            val c = callFor(r.me, r["id"])
            if (c.active) end(c, "ended", r.text("reason").ifEmpty { if (c.status == "ringing") "cancelled" else "hung_up" })
            callJson(c)
        }
        s.route("GET", "calls/{id}/token") { r ->
            val c = callFor(r.me, r["id"])
            if (c.status !in setOf("accepted", "connecting", "connected", "reconnecting")) throw Fail(409, "call_not_joinable", "This call cannot be joined now.")
            join(c, r.me)
        }
        s.route("GET", "calls/{id}/billing") { r ->
            val c = callFor(r.me, r["id"])
            if (c.mode != "metered") throw Fail(404, "not_metered", "This call has no metered billing.")
            val billable = billableSeconds(c)
            val max = c.rate!!.getLong("maxDurationSeconds")
            obj("metered" to true, "fiatConfigured" to false, "earningsConfigured" to true, "callId" to c.id, "payerId" to c.initiatorId, "recipientId" to c.recipientId,
                "rate" to c.rate, "state" to when { !c.active -> "settled"; c.connectedAt != null -> "active"; else -> "reserved" },
                "confirmedBillableMs" to billable * 1000, "chargedCredits" to (if (c.active) charge(c) else c.charged), "heldCredits" to (if (c.active) c.held else 0),
                "maximumHoldCredits" to c.held, "remainingDurationMs" to (max - billable) * 1000, "terminate" to (!c.active || billable >= max),
                "reason" to c.reason, "settledAt" to c.settledAt?.toString())
        }
        s.route("GET", "me/earnings/calls/{id}") { r ->
            val c = callFor(r.me, r["id"])
            if (c.recipientId != r.me.id || c.mode != "metered") throw Fail(404, "not_found", "You do not earn from this call.")
            val policy = s.seed.getJSONObject("catalogue").getJSONObject("earningsPolicy")
            obj("earningsBasis" to "allocated_capture", "rounding" to "floor_member", "refundTreatment" to "full_earning_reversal", "fundingRequired" to true,
                "platformCommissionBps" to policy.getInt("platformCommissionBps"), "coolingSeconds" to policy.getLong("coolingSeconds"), "currency" to "USD",
                "callId" to c.id, "test" to true)
        }
    }
}

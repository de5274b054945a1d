// Stand-in for the platform's server: introductions, availability, appointments, paid appointments and member-service cases, used by the tests and the start.
package com.melvito.backend

import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

internal class Schedule(private val s: StandInServer) {
    private val introductions = mutableListOf<JSONObject>()
    private val availability = HashMap<String, MutableList<JSONObject>>()
    private val appointments = mutableListOf<JSONObject>()
    private val bookings = mutableListOf<JSONObject>()
    private val cases = mutableListOf<JSONObject>()
    private val caseMessages = mutableListOf<JSONObject>()
    private val active = setOf("awaiting_acceptance", "confirmed", "in_progress")

    fun load() {
        s.seed.getJSONArray("members").objects().forEach { j ->
            val daily = j.optJSONObject("availability") ?: return@forEach
            val zone = ZoneId.of(daily.str("timezone"))
            val today = LocalDate.now(s.clock.withZone(zone))
            availability[j.str("id")] = (0 until daily.getLong("days")).map { day ->
                val date = today.plusDays(day)
                window(date.atTime(LocalTime.parse(daily.str("from"))).atZone(zone).toInstant(),
                    date.atTime(LocalTime.parse(daily.str("to"))).atZone(zone).toInstant(), zone.id)
            }.toMutableList()
        }
        s.seed.optJSONArray("introductions").objects().forEach { i ->
            introductions += obj("id" to s.nextId("intro"), "members" to i.getJSONArray("members"), "acceptedBy" to (i.optJSONArray("acceptedBy") ?: JSONArray()),
                "note" to i.optString("note"), "createdAt" to s.stamp())
        }
        routes()
    }

    private fun window(start: Instant, end: Instant, zone: String) = obj("startsAt" to start.toString(), "endsAt" to end.toString(), "timezone" to zone)
    private fun start(j: JSONObject) = j.instant("startsAt")
    private fun end(j: JSONObject) = j.instant("endsAt")

    /** A window from the request body; bad instants, zones or order fail with 422. */
    private fun readWindow(b: JSONObject): JSONObject {
        val w = runCatching { window(b.instant("startsAt"), b.instant("endsAt"), ZoneId.of(b.str("timezone")).id) }
            .getOrNull() ?: throw Fail(422, "invalid_window", "Give a start, an end and a time zone.")
        if (!end(w).isAfter(start(w))) throw Fail(422, "invalid_window", "The end must come after the start.")
        return w
    }

    // ---- introductions ----

    private fun introStatus(i: JSONObject) = if (i.getJSONArray("acceptedBy").length() >= 2) "accepted" else "proposed"

    private fun intro(m: Member, id: String, needAccepted: Boolean = true): JSONObject {
        val i = introductions.firstOrNull { it.str("id") == id && m.id in it.getJSONArray("members").strings() } ?: throw Fail(409, "introduction_unavailable", "This introduction is unavailable.")
        val other = s.accounts.members[other(i, m.id)]
        if (needAccepted && introStatus(i) != "accepted" || other == null || other.deleted || s.accounts.blocked(m, other)) throw Fail(409, "introduction_unavailable", "This introduction is not open for appointments.")
        return i
    }

    private fun other(i: JSONObject, memberId: String) = i.getJSONArray("members").strings().first { it != memberId }

    private fun introJson(i: JSONObject, m: Member): JSONObject {
        val accepted = i.getJSONArray("acceptedBy").strings()
        val other = s.accounts.members.getValue(other(i, m.id))
        return obj("id" to i.str("id"), "type" to "introduction", "profile" to s.accounts.profileJson(other, m), "note" to i.str("note"),
            "status" to introStatus(i), "acceptedByMe" to (m.id in accepted), "acceptedByOther" to (other.id in accepted), "createdAt" to i.str("createdAt"))
    }

    // ---- availability and conflicts ----

    private fun covered(memberId: String, w: JSONObject) = availability[memberId].orEmpty().any { !start(it).isAfter(start(w)) && !end(it).isBefore(end(w)) }

    private fun busy(memberId: String, exceptId: String? = null): List<JSONObject> =
        appointments.filter { it.str("status") == "confirmed" && memberId in it.getJSONArray("members").strings() && it.str("id") != exceptId } +
            bookings.map(::advance).filter { it.str("state") in active && memberId in listOf(it.str("payerId"), it.str("otherId")) && it.str("id") != exceptId }

    private fun checkSlot(members: List<String>, w: JSONObject, exceptId: String? = null) {
        if (!start(w).isAfter(s.now())) throw Fail(422, "appointment_in_past", "Choose a time in the future.")
        if (members.any { !covered(it, w) }) throw Fail(409, "availability_required", "Both members must be available at that time.")
        if (members.any { id -> busy(id, exceptId).any { start(it) < end(w) && start(w) < end(it) } }) throw Fail(409, "appointment_conflict", "That time overlaps another appointment.")
    }

    private fun slots(i: JSONObject, m: Member, date: LocalDate, zone: ZoneId, minutes: Long): List<JSONObject> {
        val dayStart = date.atStartOfDay(zone).toInstant()
        val dayEnd = date.plusDays(1).atStartOfDay(zone).toInstant()
        val members = i.getJSONArray("members").strings()
        val found = mutableListOf<JSONObject>()
        availability[m.id].orEmpty().forEach { mine ->
            var t = maxOf(start(mine), dayStart)
            while (!t.plusSeconds(minutes * 60).isAfter(minOf(end(mine), dayEnd))) {
                val w = window(t, t.plusSeconds(minutes * 60), zone.id)
                if (runCatching { checkSlot(members, w) }.isSuccess && found.none { start(it) == t }) found += w
                t = t.plusSeconds(minutes * 60)
            }
        }
        return found.sortedBy { start(it) }
    }

    // ---- paid appointments ----

    private fun product(id: String) = s.catalogue("appointmentProducts").byId(id)?.copy()
        ?.put("unit", "CREDIT")?.put("fundingBucket", "spending") ?: throw missing("appointment service")

    private fun announce(b: JSONObject, type: String = "appointment.updated") = s.emit(listOf(b.str("payerId"), b.str("otherId")), type,
        obj("bookingId" to b.str("id"), "appointmentId" to b.str("appointmentId"), "state" to b.str("state"), "callId" to b.opt("callId")))

    private fun announceFree(a: JSONObject) = s.emit(a.getJSONArray("members").strings(), "appointment.updated", obj("id" to a.str("id"), "status" to a.str("status")))

    private fun bump(b: JSONObject) = b.put("version", b.getInt("version") + 1).put("updatedAt", s.stamp())

    /** Ends the payer's hold: [bps] of the price goes back to the payer, the rest is consumed and earned by the other member. */
    private fun finish(b: JSONObject, state: String, bps: Int, reason: String?) {
        val payer = s.accounts.members.getValue(b.str("payerId"))
        val credits = b.getJSONObject("product").getLong("credits")
        val refunded = credits * bps / 10_000
        val (credited, recovered) = s.money.refund(payer, "spending", refunded, "Appointment ${state.replace('_', ' ')}: refund")
        val consumed = credits - refunded
        if (consumed > 0) s.accounts.members[b.str("otherId")]?.let { s.money.addEarning(it, "appointment", consumed) }
        b.put("state", state).put("reasonCode", reason ?: JSONObject.NULL).put("settlementState", "settled")
        b.put("finance", obj("heldCredits" to 0, "escrowedCredits" to 0, "consumedCredits" to consumed, "refundedCredits" to refunded,
            "creditedCredits" to credited, "recoveryAppliedCredits" to recovered))
        bump(b)
        announce(b)
    }

    /** Applies what time has decided: an unanswered request expires; a finished slot is settled from the meeting's media evidence. */
    private fun advance(b: JSONObject): JSONObject {
        val now = s.now()
        val product = b.getJSONObject("product")
        val refunds = product.getJSONObject("refunds")
        when {
            b.str("state") == "awaiting_acceptance" && !b.instant("confirmationExpiresAt").isAfter(now) -> finish(b, "expired", 10_000, "not_accepted")
            b.str("state") in setOf("confirmed", "in_progress") && !end(b).isAfter(now) -> {
                val call = b.optString("callId").let { s.calls.calls[it] }
                val joined = b.getJSONArray("joined").strings()
                val connected = call?.connectedAt
                val together = if (connected == null) 0L else Duration.between(maxOf(connected, start(b)), minOf(call.endedAt ?: end(b), end(b))).seconds.coerceAtLeast(0)
                val (outcome, bps) = when {
                    connected != null && together >= product.getLong("minimumTogetherMediaSeconds") -> "completed" to 0
                    connected != null -> "service_incomplete" to refunds.getInt("incompleteServiceBps")
                    joined.isEmpty() -> "both_no_show" to refunds.getInt("bothNoShowBps")
                    b.str("payerId") in joined -> "other_no_show" to refunds.getInt("otherNoShowBps")
                    else -> "payer_no_show" to refunds.getInt("payerNoShowBps")
                }
                b.put("attendance", obj("outcome" to outcome, "source" to "provider_confirmed_media", "confirmedTogetherMediaSeconds" to together,
                    "payerPresentSeconds" to (if (b.str("payerId") in joined) together else 0), "otherPresentSeconds" to (if (b.str("otherId") in joined) together else 0),
                    "decidedAt" to now.toString(), "evidenceCallIds" to arr(listOfNotNull(call?.id))))
                finish(b, if (outcome == "completed" || outcome == "service_incomplete") "completed" else "no_show", bps, outcome)
            }
        }
        return b
    }

    private fun bookingJson(b: JSONObject, viewer: Member): JSONObject {
        advance(b)
        val product = b.getJSONObject("product")
        val opens = start(b).minusSeconds(product.getLong("joinLeadSeconds"))
        val now = s.now()
        val json = obj("id" to b.str("id"), "appointmentId" to b.str("appointmentId"), "version" to b.getInt("version"), "introductionId" to b.str("introductionId"),
            "payerId" to b.str("payerId"), "otherId" to b.str("otherId"), "product" to product, "startsAt" to b.str("startsAt"), "endsAt" to b.str("endsAt"),
            "timezone" to b.str("timezone"), "state" to b.str("state"), "confirmationExpiresAt" to b.str("confirmationExpiresAt"),
            "cancelCutoffAt" to b.str("cancelCutoffAt"), "createdAt" to b.str("createdAt"), "updatedAt" to b.str("updatedAt"), "evaluatedAt" to now.toString(),
            "meeting" to obj("included" to true, "additionalChargeCredits" to 0, "joinOpensAt" to opens.toString(), "joinClosesAt" to b.str("endsAt"),
                "callId" to b.opt("callId"), "joinable" to (b.str("state") in setOf("confirmed", "in_progress") && !now.isBefore(opens) && now.isBefore(end(b)))),
            "settlement" to obj("state" to b.str("settlementState"), "refundPending" to false), "attendance" to b.opt("attendance"),
            "rescheduleProposals" to b.getJSONArray("rescheduleProposals"), "reasonCode" to b.opt("reasonCode"))
        if (viewer.id == b.str("payerId")) json.put("payerFinance", b.getJSONObject("finance"))
        return json
    }

    private fun booking(m: Member, id: String) = bookings.firstOrNull { it.str("id") == id && m.id in listOf(it.str("payerId"), it.str("otherId")) }
        ?.let(::advance) ?: throw missing("appointment")

    private fun expectVersion(r: Req, b: JSONObject) {
        if (r.long("expectedVersion") != b.getLong("version")) throw Fail(409, "appointment_changed", "This appointment changed. Reload it.")
    }

    /** Adds a pending proposal of window [w] by [m]; an earlier pending one is superseded. */
    private fun propose(target: JSONObject, w: JSONObject, m: Member) {
        val proposals = target.getJSONArray("rescheduleProposals")
        proposals.objects().filter { it.str("status") == "pending" }.forEach { it.put("status", "superseded") }
        proposals.put(w.put("id", s.nextId("proposal")).put("proposedById", m.id).put("status", "pending").put("createdAt", s.stamp()))
    }

    /** The pending proposal the request names; only the other member may decide on it. */
    private fun openProposal(target: JSONObject, r: Req): JSONObject {
        val p = target.getJSONArray("rescheduleProposals").objects().firstOrNull { it.str("id") == r.need("proposalId") && it.str("status") == "pending" }
            ?: throw Fail(409, "appointment_changed", "This proposal is no longer open.")
        if (p.str("proposedById") == r.me.id) throw Fail(403, "forbidden", "The other member decides on your proposal.")
        return p
    }

    private fun reason(r: Req) = r.text("reason").trim().also { if (it.length !in 5..500) throw Fail(422, "invalid_reason", "Give a reason of 5 to 500 characters.") }

    // ---- member services ----

    private fun terms(kind: String) = s.catalogue("serviceTerms").first { it.str("kind") == kind }.copy()
        .put("existingCaseAfterExpiry", "finish_existing").put("responseSla", JSONObject.NULL).put("matchGuarantee", false)

    private fun offer(m: Member, kind: String): JSONObject {
        val t = terms(kind)
        val (enabled, priority, benefit, reason) = when {
            !t.getBoolean("active") -> listOf(false, "standard", null, "terms_unavailable")
            m.status != "approved" -> listOf(false, "standard", null, "profile_approval_required")
            kind == "support" && s.accounts.entitled(m, "priority_support") -> listOf(true, "priority", "priority_support", "active_entitlement")
            kind == "support" -> listOf(true, "standard", null, "standard_support")
            s.accounts.entitled(m, "personal_matchmaking") -> listOf(true, "priority", "personal_matchmaking", "active_entitlement")
            else -> listOf(false, "standard", null, "entitlement_required")
        }
        return obj("kind" to kind, "terms" to t, "priority" to priority, "benefit" to benefit, "reason" to reason, "enabled" to enabled)
    }

    private fun caseFor(m: Member, id: String) = cases.firstOrNull { it.str("id") == id && it.str("memberId") == m.id } ?: throw missing("case")

    private fun caseJson(c: JSONObject) = c.without("memberId")

    private fun detail(c: JSONObject) = obj("evaluatedAt" to s.stamp(), "case" to caseJson(c),
        "messages" to arr(caseMessages.filter { it.str("caseId") == c.str("id") }.takeLast(200)))

    private fun addCaseMessage(c: JSONObject, m: Member, text: String) = obj("id" to s.nextId("svcmsg"), "caseId" to c.str("id"), "author" to "member",
        "authorDisplayName" to m.name, "text" to text, "createdAt" to s.stamp()).also { caseMessages += it; c.put("updatedAt", it.str("createdAt")) }

    private fun plain(value: String, min: Int, max: Int): String = value.trim().also {
        if (it.length !in min..max || Regex("[\\u0000-\\u0008\\u000b\\u000c\\u000e-\\u001f\\u007f\\u202a-\\u202e\\u2066-\\u2069]").containsMatchIn(it))
            throw Fail(422, "invalid_text", "Use plain text of $min to $max characters.")
    }

    private fun routes() {
        s.route("GET", "me/introductions") { r ->
            arr(introductions.filter { i -> r.me.id in i.getJSONArray("members").strings() && s.accounts.members[other(i, r.me.id)]?.deleted == false }.map { introJson(it, r.me) })
        }
        s.route("POST", "me/introductions/{id}/accept") { r ->
            val i = intro(r.me, r["id"], needAccepted = false)
            val accepted = i.getJSONArray("acceptedBy")
            if (r.me.id !in accepted.strings()) accepted.put(r.me.id)
            val other = s.accounts.members.getValue(other(i, r.me.id))
            if (introStatus(i) == "accepted") listOf(r.me, other).forEach { s.accounts.notify(it, "introduction", "Introduction accepted", "You and ${if (it == r.me) other.name else r.me.name} can now plan a meeting.") }
            s.emit(listOf(r.me.id, other.id), "introduction.updated", obj("id" to i.str("id"), "status" to introStatus(i)))
            introJson(i, r.me)
        }
        s.route("GET", "me/availability") { r -> obj("windows" to arr(availability[r.me.id].orEmpty())) }
        s.route("PUT", "me/availability") { r ->
            val windows = r.body.optJSONArray("windows").objects().map(::readWindow).sortedBy { start(it) }
            if (windows.size > 100) throw Fail(422, "too_many_windows", "Keep up to 100 windows.")
            if (windows.zipWithNext().any { (a, b) -> start(b) < end(a) }) throw Fail(422, "overlapping_windows", "Availability windows must not overlap.")
            availability[r.me.id] = windows.toMutableList()
            obj("windows" to arr(windows))
        }
        s.route("GET", "me/appointments/availability") { r ->
            val i = intro(r.me, r.query["introductionId"].orEmpty())
            val zone = runCatching { ZoneId.of(r.query["timezone"]) }.getOrNull() ?: throw Fail(422, "invalid_timezone", "Unknown time zone.")
            val date = runCatching { LocalDate.parse(r.query["date"]) }.getOrNull() ?: throw Fail(422, "invalid_date", "Give the date as YYYY-MM-DD.")
            val minutes = r.query["durationMinutes"]?.toLongOrNull()?.takeIf { it in 15..240 } ?: throw Fail(422, "invalid_duration", "Choose 15 to 240 minutes.")
            obj("slots" to arr(slots(i, r.me, date, zone, minutes)),
                "terms" to obj("enabled" to true, "mode" to "unmetered", "durationMinutes" to minutes, "priceMinor" to 0, "currency" to "THB"))
        }
        s.route("GET", "me/appointments") { r ->
            arr(appointments.filter { r.me.id in it.getJSONArray("members").strings() }.sortedBy { start(it) }.map { a ->
                val other = s.accounts.members.getValue(a.getJSONArray("members").strings().first { it != r.me.id })
                a.copy().apply {
                    remove("members"); put("profile", s.accounts.profileJson(other, r.me))
                    put("terms", obj("enabled" to true, "mode" to "unmetered", "durationMinutes" to Duration.between(start(a), end(a)).toMinutes(), "priceMinor" to 0, "currency" to "THB"))
                }
            })
        }
        s.route("POST", "me/appointments") { r ->
            val i = intro(r.me, r.need("introductionId"))
            val w = readWindow(r.body)
            val members = i.getJSONArray("members").strings()
            checkSlot(members, w)
            val a = w.put("id", s.nextId("appt")).put("introductionId", i.str("id")).put("members", arr(members)).put("status", "confirmed")
                .put("location", "Video call in the app").put("rescheduleProposals", JSONArray()).put("createdAt", s.stamp())
            appointments += a
            s.accounts.notify(s.accounts.members.getValue(other(i, r.me.id)), "appointment", "${r.me.name} booked a meeting", a.str("startsAt"))
            announceFree(a)
            obj("id" to a.str("id"), "status" to "confirmed")
        }
        fun appointment(r: Req) = appointments.firstOrNull { it.str("id") == r["id"] && r.me.id in it.getJSONArray("members").strings() } ?: throw missing("appointment")
        s.route("POST", "me/appointments/{id}/cancel") { r ->
            val a = appointment(r)
            if (a.str("status") != "confirmed") throw Fail(409, "appointment_closed", "This appointment is already closed.")
            a.put("status", "cancelled").put("cancelReason", reason(r)).put("cancelledBy", r.me.id)
            announceFree(a)
            obj("id" to a.str("id"), "status" to "cancelled")
        }
        s.route("POST", "me/appointments/{id}/reschedule") { r ->
            val a = appointment(r)
            if (a.str("status") != "confirmed") throw Fail(409, "appointment_closed", "This appointment is already closed.")
            val w = readWindow(r.body)
            checkSlot(a.getJSONArray("members").strings(), w, a.str("id"))
            propose(a, w.put("reason", r.text("reason")), r.me)
            announceFree(a)
            obj("id" to a.str("id"), "proposalId" to w.str("id"))
        }
        for (decision in listOf("accept", "decline")) s.route("POST", "me/appointments/{id}/reschedule/$decision") { r ->
            val a = appointment(r)
            val p = openProposal(a, r)
            if (decision == "accept") {
                checkSlot(a.getJSONArray("members").strings(), p, a.str("id"))
                a.put("startsAt", p.str("startsAt")).put("endsAt", p.str("endsAt")).put("timezone", p.str("timezone"))
            }
            p.put("status", if (decision == "accept") "accepted" else "declined")
            announceFree(a)
            obj("id" to a.str("id"), "status" to a.str("status"))
        }

        s.route("GET", "appointments/catalogue") {
            obj("evaluatedAt" to s.stamp(), "enabled" to true, "items" to arr(s.catalogue("appointmentProducts").map { product(it.str("id")) }))
        }
        s.route("GET", "me/paid-appointments") { r ->
            obj("evaluatedAt" to s.stamp(), "enabled" to true,
                "items" to arr(bookings.filter { r.me.id in listOf(it.str("payerId"), it.str("otherId")) }.reversed().map { bookingJson(it, r.me) }))
        }
        s.route("GET", "me/paid-appointments/{id}") { r -> bookingJson(booking(r.me, r["id"]), r.me) }
        s.route("POST", "appointments/quote") { r ->
            val i = intro(r.me, r.need("introductionId"))
            val product = product(r.need("productId"))
            if (r.long("expectedProductVersion") != product.getLong("version") || !product.getBoolean("active")) throw Fail(409, "appointment_terms_changed", "The service terms changed.")
            val w = readWindow(r.body)
            if (Duration.between(start(w), end(w)).toMinutes() != product.getLong("durationMinutes")) throw Fail(422, "invalid_window", "The window must match the service length.")
            checkSlot(i.getJSONArray("members").strings(), w)
            s.money.quote("appointment", r.me, 300, w.put("product", product).put("participationRequired", true).put("includedMeeting", true)
                .put("maximumHoldCredits", product.getLong("credits")).put("availableCredits", r.me.spending).put("payerId", r.me.id)
                .put("otherId", other(i, r.me.id)).put("introductionId", i.str("id")))
        }
        s.route("POST", "me/paid-appointments") { r ->
            r.consent("termsAccepted")
            val q = s.money.takeQuote("appointment", r.me, r.need("quoteId"), "appointment_quote_expired")
            val product = product(q.getJSONObject("product").str("id"))
            if (product.getInt("version") != q.getJSONObject("product").getInt("version")) throw Fail(409, "appointment_terms_changed", "The service terms changed.")
            val i = intro(r.me, q.str("introductionId"))
            if (bookings.map(::advance).any { it.str("introductionId") == i.str("id") && it.str("state") in active && start(it) == start(q) })
                throw Fail(409, "appointment_already_reserved", "This time is already reserved.")
            checkSlot(i.getJSONArray("members").strings(), q)
            if (r.me.recovery > 0) throw Fail(409, "credit_recovery_required", "Settle your credit recovery first.")
            s.money.move(r.me, "spending", -product.getLong("credits"), "appointment_hold", "Held for ${product.str("name")}")
            s.money.forget(q)
            val now = s.now()
            val b = obj("id" to s.nextId("booking"), "appointmentId" to s.nextId("appt"), "version" to 1, "introductionId" to i.str("id"), "payerId" to r.me.id,
                "otherId" to q.str("otherId"), "product" to product, "startsAt" to q.str("startsAt"), "endsAt" to q.str("endsAt"), "timezone" to q.str("timezone"),
                "state" to "awaiting_acceptance", "confirmationExpiresAt" to minOf(now.plusSeconds(product.getLong("confirmationTimeoutSeconds")), start(q)).toString(),
                "cancelCutoffAt" to start(q).minusSeconds(product.getLong("cancelCutoffSeconds")).toString(), "createdAt" to now.toString(), "updatedAt" to now.toString(),
                "callId" to null, "settlementState" to "held", "attendance" to null, "rescheduleProposals" to JSONArray(), "reasonCode" to null, "joined" to JSONArray(),
                "finance" to obj("heldCredits" to product.getLong("credits"), "escrowedCredits" to 0, "consumedCredits" to 0, "refundedCredits" to 0, "creditedCredits" to 0, "recoveryAppliedCredits" to 0))
            bookings += b
            s.accounts.members[q.str("otherId")]?.let { s.accounts.notify(it, "appointment", "${r.me.name} requested a paid appointment", product.str("name")) }
            announce(b)
            bookingJson(b, r.me)
        }
        s.route("POST", "me/paid-appointments/{id}/accept") { r ->
            val b = booking(r.me, r["id"])
            if (r.me.id != b.str("otherId")) throw Fail(403, "forbidden", "Only the invited member can accept.")
            if (b.str("state") != "awaiting_acceptance") throw Fail(409, "appointment_changed", "This appointment is no longer waiting for you.")
            expectVersion(r, b)
            r.consent("termsAccepted")
            intro(r.me, b.str("introductionId"))
            checkSlot(listOf(b.str("payerId"), b.str("otherId")), b, b.str("id"))
            b.put("state", "confirmed").put("settlementState", "escrowed")
            b.getJSONObject("finance").put("escrowedCredits", b.getJSONObject("finance").getLong("heldCredits")).put("heldCredits", 0)
            bump(b)
            announce(b)
            bookingJson(b, r.me)
        }
        s.route("POST", "me/paid-appointments/{id}/decline") { r ->
            val b = booking(r.me, r["id"])
            if (r.me.id != b.str("otherId")) throw Fail(403, "forbidden", "Only the invited member can decline.")
            if (b.str("state") != "awaiting_acceptance") throw Fail(409, "appointment_closed", "This appointment is no longer waiting for you.")
            expectVersion(r, b)
            b.put("declineReason", reason(r))
            finish(b, "declined", 10_000, "other_declined")
            bookingJson(b, r.me)
        }
        s.route("POST", "me/paid-appointments/{id}/cancel") { r ->
            val b = booking(r.me, r["id"])
            val why = reason(r)
            val refunds = b.getJSONObject("product").getJSONObject("refunds")
            val payer = r.me.id == b.str("payerId")
            val bps = when {
                b.str("state") == "awaiting_acceptance" -> 10_000
                b.str("state") != "confirmed" -> throw Fail(409, "appointment_closed", "This appointment can no longer be cancelled.")
                !payer -> refunds.getInt("otherCancelBps")
                s.now().isBefore(b.instant("cancelCutoffAt")) -> refunds.getInt("beforeCutoffBps")
                else -> refunds.getInt("payerLateCancelBps")
            }
            b.put("cancelReason", why)
            finish(b, "cancelled", bps, if (payer) "payer_cancelled" else "other_cancelled")
            bookingJson(b, r.me)
        }
        s.route("POST", "me/paid-appointments/{id}/reschedule") { r ->
            val b = booking(r.me, r["id"])
            if (b.str("state") != "confirmed" || !b.isNull("callId")) throw Fail(409, "appointment_changed", "This appointment can no longer be moved.")
            expectVersion(r, b)
            val w = readWindow(r.body)
            val product = b.getJSONObject("product")
            if (Duration.between(start(w), end(w)).toMinutes() != product.getLong("durationMinutes")) throw Fail(422, "invalid_window", "The window must match the service length.")
            reason(r)
            checkSlot(listOf(b.str("payerId"), b.str("otherId")), w, b.str("id"))
            propose(b, w.put("cancelCutoffAt", start(w).minusSeconds(product.getLong("cancelCutoffSeconds")).toString()), r.me)
            bump(b)
            announce(b)
            bookingJson(b, r.me)
        }
        for (decision in listOf("accept", "decline")) s.route("POST", "me/paid-appointments/{id}/reschedule/$decision") { r ->
            val b = booking(r.me, r["id"])
            expectVersion(r, b)
            val p = openProposal(b, r)
            if (decision == "accept") {
                r.consent("termsAccepted")
                intro(r.me, b.str("introductionId"))
                checkSlot(listOf(b.str("payerId"), b.str("otherId")), p, b.str("id"))
                b.put("startsAt", p.str("startsAt")).put("endsAt", p.str("endsAt")).put("timezone", p.str("timezone")).put("cancelCutoffAt", p.str("cancelCutoffAt"))
            }
            p.put("status", if (decision == "accept") "accepted" else "declined")
            bump(b)
            announce(b)
            bookingJson(b, r.me)
        }
        s.route("POST", "me/paid-appointments/{id}/meeting", once = false) { r ->
            val b = booking(r.me, r["id"])
            val json = bookingJson(b, r.me)
            val existing = b.optString("callId").let { s.calls.calls[it] }
            if (existing == null || !existing.active) {
                if (!json.getJSONObject("meeting").getBoolean("joinable")) throw Fail(409, "meeting_not_open", "The meeting is not open for joining now.")
                b.put("callId", s.calls.included(b).id).put("state", "in_progress")
                bump(b)
            }
            val call = s.calls.calls.getValue(b.str("callId"))
            val joined = b.getJSONArray("joined")
            if (r.me.id !in joined.strings()) joined.put(r.me.id)
            val connection = if (call.active) s.calls.join(call, r.me).apply {
                put("serverUrl", "wss://127.0.0.1/livekit").put("expiresAt", minOf(s.now().plusSeconds(3600), end(b)).toString())
            } else null
            announce(b, "appointment.meeting.updated")
            obj("call" to s.calls.callJson(call), "connection" to connection)
        }

        s.route("GET", "me/services") { r ->
            obj("version" to 1, "evaluatedAt" to s.stamp(), "offers" to arr(listOf("support", "personal_matchmaking").map { offer(r.me, it) }),
                "cases" to arr(cases.of(r.me).reversed().map(::caseJson)))
        }
        s.route("GET", "me/service-cases/{id}") { r -> detail(caseFor(r.me, r["id"])) }
        s.route("POST", "me/service-cases") { r ->
            r.consent("termsAccepted")
            val kind = r.need("kind")
            if (kind !in setOf("support", "personal_matchmaking")) throw Fail(422, "invalid_kind", "Unknown service.")
            val o = offer(r.me, kind)
            val t = o.getJSONObject("terms")
            if (r.long("expectedTermsVersion") != t.getLong("version")) throw Fail(409, "service_terms_changed", "The service terms changed.")
            if (r.text("expectedPriority") != o.str("priority")) throw Fail(409, "service_benefit_changed", "Your service benefit changed.")
            if (!o.getBoolean("enabled")) throw Fail(403, "service_unavailable", "This service is not available to you.")
            val subject = plain(r.text("subject"), 2, 150)
            val text = plain(r.text("message"), 10, 5000)
            if (cases.count { it.str("memberId") == r.me.id && it.str("kind") == kind && it.str("status") !in setOf("resolved", "cancelled") } >= t.getInt("maxOpenCases"))
                throw Fail(409, "service_case_limit", "Finish an open case first.")
            val now = s.stamp()
            val c = obj("id" to s.nextId("case"), "memberId" to r.me.id, "kind" to kind, "version" to 1, "status" to "open", "priority" to o.str("priority"),
                "effectivePriority" to o.str("priority"), "benefitState" to (if (o.isNull("benefit")) "none" else "active"), "subject" to subject,
                "createdAt" to now, "updatedAt" to now, "assignedStaffDisplayName" to null, "terms" to t, "outcome" to null, "introductionIds" to JSONArray())
            cases += c
            addCaseMessage(c, r.me, text)
            detail(c)
        }
        s.route("POST", "me/service-cases/{id}/messages") { r ->
            val c = caseFor(r.me, r["id"])
            caseMessages.firstOrNull { it.str("caseId") == c.str("id") && it.optString("clientId") == r.text("clientId") && r.text("clientId").isNotEmpty() }
                ?.let { return@route it.without("clientId") }
            if (c.str("status") in setOf("resolved", "cancelled")) throw Fail(409, "service_case_closed", "This case is closed.")
            if (caseMessages.count { it.str("caseId") == c.str("id") } >= 200) throw Fail(409, "service_message_limit", "This case has too many messages.")
            val message = addCaseMessage(c, r.me, plain(r.text("text"), 1, 5000)).put("clientId", r.text("clientId"))
            c.put("version", c.getInt("version") + 1)
            if (c.str("status") == "waiting_member") c.put("status", "open")
            message.without("clientId")
        }
        s.route("POST", "me/service-cases/{id}/cancel") { r ->
            val c = caseFor(r.me, r["id"])
            if (c.str("status") in setOf("resolved", "cancelled")) throw Fail(409, "service_case_closed", "This case is closed.")
            c.put("status", "cancelled").put("outcome", "member_cancelled").put("version", c.getInt("version") + 1).put("updatedAt", s.stamp())
            detail(c)
        }
    }
}

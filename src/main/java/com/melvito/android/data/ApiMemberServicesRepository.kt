/*
 * Reads a member's service offers and cases from the API, and creates, replies to or cancels
 * service cases. Each write is first saved as a pending action in a second session store, keyed by
 * member id. submit then posts it, checks the response against the saved copy, and erases the
 * entry only after a match or a 409 conflict listed as final. Write methods run under one Mutex
 * through withExpectedMember and refuse to start while that member has a pending entry, so recover
 * must resend it first. The top-level functions turn JSON into domain types, rejecting unknown
 * enum strings, and write offers and terms back out for storage.
 */
package com.melvito.android.data

import com.melvito.android.domain.MemberServiceCase
import com.melvito.android.domain.MemberServices
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.PendingServiceAction
import com.melvito.android.domain.ServiceActionResult
import com.melvito.android.domain.ServiceDetail
import com.melvito.android.domain.ServiceMessage
import com.melvito.android.domain.ServiceOffer

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject
import com.melvito.android.domain.ServiceTerms

class ApiMemberServicesRepository(
    private val api: ApiClient,
    private val credentials: SessionStore,
    private val pendingStore: SessionStore
) : MemberServicesRepository {
    /**
     * Shared by create, reply, cancel and recover, so only one of them runs at a time in this
     * repository.
     */
    private val lock = Mutex()
    /**
     * Throws an ApiException with status 401 when there is no stored session or it has no
     * memberId.
     */
    private fun owner() = credentials.readSession()?.memberId
        ?: throw ApiException("unauthorized", "Please sign in again.", 401)
    /**
     * The pending store's token field holds a JSON object mapping member id to that member's
     * pending action; a missing session gives an empty object.
     */
    private fun allPending(): JSONObject = pendingStore.readSession()?.token?.let(::JSONObject) ?: JSONObject()

    /**
     * Unlike owner(), this returns null instead of throwing when nobody is signed in.
     */
    override fun pendingAttempt(): PendingServiceAction? =
        credentials.readSession()?.memberId?.let(::pendingFor)

    /**
     * Synchronised on pendingStore so a read cannot interleave with the read-modify-write in
     * persist or erasePending; getString throws if action or requestId is missing.
     */
    internal fun pendingFor(who: String): PendingServiceAction? = synchronized(pendingStore) {
        val p = allPending().optJSONObject(who) ?: return null
        PendingServiceAction(who, p.getString("action"), p.getString("requestId"),
            p.nullableString("caseId"),
            p.optJSONObject("offer")?.let(::serviceOfferFromJson),
            p.nullableString("subject"), p.nullableString("text"))
    }

    // Pending actions are kept per member so an interrupted request can be resent by recover().
    internal fun persist(action: PendingServiceAction) = synchronized(pendingStore) {
        // Read-modify-write: an existing entry for the same owner is replaced, and entries of
        // other members are kept.
        val p = allPending()
        // Absent fields are stored as JSONObject.NULL, so every key exists when pendingFor reads
        // the entry back.
        p.put(action.ownerId, JSONObject()
            .put("action", action.action)
            .put("requestId", action.requestId)
            .put("caseId", action.caseId ?: JSONObject.NULL)
            .put("offer", action.offer?.let(::serviceOfferJson) ?: JSONObject.NULL)
            .put("subject", action.subject ?: JSONObject.NULL)
            .put("text", action.text ?: JSONObject.NULL))
        pendingStore.writeSession(StoredSession(p.toString()))
    }

    override fun erasePending(ownerId: String) = synchronized(pendingStore) {
        val p = allPending(); p.remove(ownerId)
        // Removing the last entry clears the store instead of writing an empty object.
        if (p.length() == 0) pendingStore.clear() else pendingStore.writeSession(StoredSession(p.toString()))
    }

    override suspend fun summary(): MemberServices {
        // The owner is read before and after the request, so a response that arrives after a
        // switch to another account is discarded.
        val who = owner(); val j = api.obj("GET", "me/services")
        require(j.getInt("version") == 1) { "This service version is not supported." }
        // The parse only checks the timestamp format; the string itself is what gets stored.
        val evaluated = j.getString("evaluatedAt"); Instant.parse(evaluated)
        val offers = j.getJSONArray("offers").objects().map(::serviceOfferFromJson)
        val cases = j.getJSONArray("cases").objects().map(::serviceCaseFromJson)
        val result = MemberServices(offers, cases, evaluated, pendingAttempt())
        if (owner() != who) error("The account changed.")
        return result
    }

    override suspend fun detail(id: String): ServiceDetail {
        val who = owner(); val s = api.obj("GET", "me/service-cases/$id")
        val d = serviceDetailFromJson(s)
        // Guards against a response for a different case id than the one requested, or an account
        // switch during the call.
        if (d.case.id != id || owner() != who) error("This case response belongs to another request or account.")
        return d
    }

    override suspend fun create(
        displayed: ServiceOffer,
        subject: String,
        message: String,
        termsAccepted: Boolean
    ): ServiceDetail = lock.withExpectedMember(credentials) { expected ->
        check(termsAccepted && displayed.enabled && displayed.terms.active &&
            displayed.kind == displayed.terms.kind) {
            "Review and explicitly accept the available service terms."
        }
        // Subject and message are trimmed and limited to 2..150 and 10..5000 characters.
        val title = plainServiceText(subject, 2, 150)
        val text = plainServiceText(message, 10, 5000)
        // Only one pending action may exist per member, so an unrecovered earlier write blocks a
        // new one.
        check(pendingFor(expected) == null) { "Recover your earlier service action first." }
        val action = PendingServiceAction(expected, "create", UUID.randomUUID().toString(),
            offer = displayed, subject = title, text = text)
        // Saving before the POST means a crash or network failure leaves a record that recover can
        // resend with the same requestId.
        persist(action)
        (submit(action) as ServiceActionResult.Detail).value
    }

    override suspend fun reply(serviceCase: MemberServiceCase, text: String): ServiceMessage =
        lock.withExpectedMember(credentials) { expected ->
            check(!serviceCase.closed && pendingFor(expected) == null) { "This case is closed or an earlier action needs recovery." }
            val action = PendingServiceAction(expected, "reply", UUID.randomUUID().toString(),
                caseId = serviceCase.id, text = plainServiceText(text, 1, 5000))
            persist(action)
            (submit(action) as ServiceActionResult.Message).value
        }

    override suspend fun cancel(serviceCase: MemberServiceCase): ServiceDetail =
        lock.withExpectedMember(credentials) { expected ->
            check(!serviceCase.closed && pendingFor(expected) == null) { "This case is closed or an earlier action needs recovery." }
            val action = PendingServiceAction(expected, "cancel", UUID.randomUUID().toString(), caseId = serviceCase.id)
            persist(action)
            (submit(action) as ServiceActionResult.Detail).value
        }

    /**
     * Resends the stored action unchanged, with its original requestId, and returns a Message for
     * a reply and a Detail otherwise.
     */
    override suspend fun recover(): ServiceActionResult =
        lock.withExpectedMember(credentials) { expected ->
            val a = pendingFor(expected) ?: error("No service action needs recovery.")
            submit(a)
        }

    internal suspend fun submit(pending: PendingServiceAction): ServiceActionResult {
        try {
            check(owner() == pending.ownerId) { "This service action belongs to another account." }
            val body = JSONObject()
            // Create sends the terms version and priority from the offer the member saw, and a
            // reply sends its requestId under the key clientId.
            val path = when (pending.action) {
                "create" -> {
                    val o = requireNotNull(pending.offer)
                    body.put("kind", o.kind).put("expectedTermsVersion", o.terms.version)
                        .put("expectedPriority", o.priority)
                        .put("subject", requireNotNull(pending.subject)).put("message", requireNotNull(pending.text))
                        .put("requestId", pending.requestId).put("termsAccepted", true)
                    "me/service-cases"
                }
                "reply" -> { body.put("clientId", pending.requestId).put("text", requireNotNull(pending.text))
                    "me/service-cases/${requireNotNull(pending.caseId)}/messages" }
                "cancel" -> { body.put("requestId", pending.requestId)
                    "me/service-cases/${requireNotNull(pending.caseId)}/cancel" }
                else -> error("Unsupported stored service action.")
            }
            val j = api.obj("POST", path, body, pending.ownerId)
            val result = if (pending.action == "reply") {
                val m = serviceMessageFromJson(j)
                // The server's reply must echo the saved case id and the exact saved text, with
                // the author set to member.
                check(m.caseId == pending.caseId && m.author == "member" && m.text == pending.text) {
                    "The reply does not match your saved action."
                }
                ServiceActionResult.Message(m)
            } else {
                val d = serviceDetailFromJson(j)
                if (pending.action == "create") {
                    // A created case must carry the accepted offer's kind, priority and terms, the
                    // saved subject, and a first message from the member with the saved text.
                    val o = requireNotNull(pending.offer); val first = d.messages.firstOrNull()
                    check(d.case.kind == o.kind && d.case.priority == o.priority &&
                        d.case.terms == o.terms && d.case.subject == pending.subject &&
                        first != null && first.author == "member" && first.text == pending.text) {
                        "The case differs from your accepted service request."
                    }
                } else check(d.case.id == pending.caseId) { "The decision belongs to another case." }
                ServiceActionResult.Detail(d)
            }
            // Checked again after the response, so a pending action is never erased under a
            // different signed-in member.
            check(owner() == pending.ownerId) { "The account changed while confirming your request." }
            erasePending(pending.ownerId)
            return result
        } catch (error: ApiException) {
            // Conflicts with these codes can never succeed on retry, so the stored action is dropped.
            val definitive = when (pending.action) {
                "create" -> setOf("service_terms_changed", "service_case_limit", "service_benefit_changed")
                "reply" -> setOf("service_case_closed", "service_message_limit")
                "cancel" -> setOf("service_case_closed")
                else -> emptySet()
            }
            // Only ApiException is handled here; a failed check or a parse error leaves the stored
            // action for recover. A reply failing with status 409 and code service_case_closed is
            // erased, while the same code with status 500 is kept. The entry is also kept if
            // another member is now signed in.
            if (credentials.readSession()?.memberId == pending.ownerId &&
                error.status == 409 && error.code in definitive
            ) erasePending(pending.ownerId)
            throw error
        }
    }
}

internal fun plainServiceText(value: String, min: Int, max: Int): String {
    // Length is counted after trimming, so "  hi  " passes a minimum of 2 as "hi".
    val text = value.trim()
    // Rejects control characters and bidirectional formatting characters.
    require(
        text.length in min..max &&
            !Regex("[\\u0000-\\u0008\\u000b\\u000c\\u000e-\\u001f\\u007f\\u202a-\\u202e\\u2066-\\u2069]").containsMatchIn(text)
    ) { "Use plain text within the displayed limits." }
    return text
}

/**
 * Accepts only terms with the fixed values checked below: existingCaseAfterExpiry must be
 * finish_existing, responseSla must be present and null, and matchGuarantee must be false; every
 * failure gives the same message.
 */
internal fun serviceTermsFromJson(j: JSONObject): ServiceTerms {
    require(j.getString("kind") in setOf("support", "personal_matchmaking")) { "Unsupported human-service terms." }
    require(j.getInt("version") >= 1) { "Unsupported human-service terms." }
    // maxOpenCases must lie in 1..10; a value of 0 or 11 is rejected.
    val maxOpen = j.getInt("maxOpenCases"); require(maxOpen in 1..10) { "Unsupported human-service terms." }
    require(j.getString("existingCaseAfterExpiry") == "finish_existing") { "Unsupported human-service terms." }
    require(j.has("responseSla") && j.isNull("responseSla")) { "Unsupported human-service terms." }
    require(!j.getBoolean("matchGuarantee")) { "Unsupported human-service terms." }
    return ServiceTerms(
        id = j.getString("id"), version = j.getInt("version"), kind = j.getString("kind"),
        active = j.getBoolean("active"), maxOpenCases = maxOpen
    )
}

/**
 * Writes back the fixed values that serviceTermsFromJson requires, so terms saved by persist still
 * pass validation when pendingFor reads them.
 */
internal fun serviceTermsJson(v: ServiceTerms): JSONObject = JSONObject()
    .put("id", v.id).put("version", v.version).put("kind", v.kind)
    .put("active", v.active).put("maxOpenCases", v.maxOpenCases)
    .put("existingCaseAfterExpiry", "finish_existing").put("responseSla", JSONObject.NULL)
    .put("matchGuarantee", false)

/**
 * The offer's kind must equal its terms' kind, and priority, benefit and reason must each be one
 * of the listed strings; benefit may be null.
 */
internal fun serviceOfferFromJson(j: JSONObject): ServiceOffer {
    val kind = j.getString("kind"); val terms = serviceTermsFromJson(j.getJSONObject("terms"))
    val priority = j.getString("priority"); val benefit = j.nullableString("benefit")
    val reason = j.getString("reason")
    require(
        kind == terms.kind && priority in setOf("standard", "priority") &&
            (benefit == null || benefit in setOf("priority_support", "personal_matchmaking")) &&
            reason in setOf(
                "standard_support", "active_entitlement", "entitlement_required",
                "profile_approval_required", "terms_unavailable"
            )
    ) { "Unsupported service eligibility." }
    return ServiceOffer(kind, j.getBoolean("enabled"), priority, benefit, reason, terms)
}

/**
 * The inverse of serviceOfferFromJson, used by persist; a null benefit becomes JSONObject.NULL.
 */
internal fun serviceOfferJson(v: ServiceOffer): JSONObject = JSONObject()
    .put("kind", v.kind).put("enabled", v.enabled).put("priority", v.priority)
    .put("benefit", v.benefit ?: JSONObject.NULL)
    .put("reason", v.reason).put("terms", serviceTermsJson(v.terms))

/**
 * Checks version, status, priorities, benefit state and outcome against fixed sets, and requires
 * the case kind to equal its terms' kind.
 */
internal fun serviceCaseFromJson(j: JSONObject): MemberServiceCase {
    val status = j.getString("status")
    val priority = j.getString("priority"); val effective = j.getString("effectivePriority")
    val benefit = j.getString("benefitState")
    val kind = j.getString("kind"); val terms = serviceTermsFromJson(j.getJSONObject("terms"))
    val outcome = j.nullableString("outcome")
    require(
        j.getInt("version") >= 1 && kind == terms.kind &&
            status in setOf("open", "assigned", "in_progress", "waiting_member", "resolved", "cancelled") &&
            priority in setOf("standard", "priority") && effective in setOf("standard", "priority") &&
            benefit in setOf("none", "active", "expired", "revoked") &&
            (outcome == null || outcome in setOf("information_provided", "introduction_proposed", "no_suitable_match", "member_cancelled"))
    ) { "Unsupported service case state." }
    // Parsing only validates the timestamp format.
    Instant.parse(j.getString("createdAt"))
    Instant.parse(j.getString("updatedAt"))
    val introductions = j.getJSONArray("introductionIds").let { array ->
        List(array.length()) { array.getString(it) }
    }
    // An outcome of introduction_proposed is accepted only when the case lists at least one
    // introduction id.
    require(outcome != "introduction_proposed" || introductions.isNotEmpty()) { "An actual introduction record is required." }
    return MemberServiceCase(
        id = j.getString("id"), kind = kind, version = j.getInt("version"),
        status = status, priority = priority, effectivePriority = effective,
        benefitState = benefit, subject = j.getString("subject"),
        createdAt = j.getString("createdAt"), updatedAt = j.getString("updatedAt"),
        assignedStaffDisplayName = j.nullableString("assignedStaffDisplayName"),
        terms = terms, outcome = outcome, introductionIds = introductions
    )
}

internal fun serviceMessageFromJson(j: JSONObject): ServiceMessage {
    // Any author other than member or staff fails the require.
    val author = j.getString("author"); require(author in setOf("member", "staff"))
    Instant.parse(j.getString("createdAt"))
    return ServiceMessage(
        j.getString("id"), j.getString("caseId"), author,
        j.getString("authorDisplayName"), j.getString("text"), j.getString("createdAt")
    )
}

/**
 * A detail holds at most 200 messages, all with this case's id and none sharing an id; 201
 * messages or one duplicate id is rejected.
 */
internal fun serviceDetailFromJson(j: JSONObject): ServiceDetail {
    Instant.parse(j.getString("evaluatedAt"))
    val case = serviceCaseFromJson(j.getJSONObject("case"))
    val messages = j.getJSONArray("messages").objects().map { serviceMessageFromJson(it) }
    require(messages.size <= 200 && messages.all { it.caseId == case.id } && messages.distinctBy { it.id }.size == messages.size) { "Public replies do not match this case." }
    return ServiceDetail(case, messages, j.getString("evaluatedAt"))
}

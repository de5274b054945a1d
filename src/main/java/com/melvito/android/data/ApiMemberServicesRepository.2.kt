package com.melvito.android.data

import com.melvito.android.domain.MemberServiceCase
import com.melvito.android.domain.ServiceDetail
import com.melvito.android.domain.ServiceMessage
import com.melvito.android.domain.ServiceOffer
import com.melvito.android.domain.ServiceTerms
import java.time.Instant
import org.json.JSONObject

/**
 * Trims before checking, so min and max apply to the trimmed length. Tab, line feed and carriage
 * return fall outside the rejected ranges and pass. Other C0 controls, DEL and the bidi embedding
 * and isolate marks fail.
 */
internal fun plainServiceText(value: String, min: Int, max: Int): String {
    val text = value.trim()
    // Rejects control characters and bidirectional formatting characters.
    require(
        text.length in min..max &&
            !Regex("[\\u0000-\\u0008\\u000b\\u000c\\u000e-\\u001f\\u007f\\u202a-\\u202e\\u2066-\\u2069]").containsMatchIn(text)
    ) { "Use plain text within the displayed limits." }
    return text
}

/**
 * Accepts only terms whose fixed fields match what the app can present. Another kind, maxOpenCases
 * outside 1..10, another expiry policy or a match guarantee is rejected rather than shown. Missing
 * keys throw JSONException from the getters.
 */
internal fun serviceTermsFromJson(j: JSONObject): ServiceTerms {
    require(j.getString("kind") in setOf("support", "personal_matchmaking")) { "Unsupported human-service terms." }
    require(j.getInt("version") >= 1) { "Unsupported human-service terms." }
    val maxOpen = j.getInt("maxOpenCases"); require(maxOpen in 1..10) { "Unsupported human-service terms." }
    require(j.getString("existingCaseAfterExpiry") == "finish_existing") { "Unsupported human-service terms." }
    // The key must be present with an explicit null, so an absent key fails too.
    require(j.has("responseSla") && j.isNull("responseSla")) { "Unsupported human-service terms." }
    require(!j.getBoolean("matchGuarantee")) { "Unsupported human-service terms." }
    return ServiceTerms(
        id = j.getString("id"), version = j.getInt("version"), kind = j.getString("kind"),
        active = j.getBoolean("active"), maxOpenCases = maxOpen
    )
}

/**
 * ServiceTerms does not hold the fixed fields, so they are written back with the only values
 * serviceTermsFromJson accepts. Otherwise saved terms would not parse again.
 */
internal fun serviceTermsJson(v: ServiceTerms): JSONObject = JSONObject()
    .put("id", v.id).put("version", v.version).put("kind", v.kind)
    .put("active", v.active).put("maxOpenCases", v.maxOpenCases)
    .put("existingCaseAfterExpiry", "finish_existing").put("responseSla", JSONObject.NULL)
    .put("matchGuarantee", false)

internal fun serviceOfferFromJson(j: JSONObject): ServiceOffer {
    val kind = j.getString("kind"); val terms = serviceTermsFromJson(j.getJSONObject("terms"))
    val priority = j.getString("priority"); val benefit = j.nullableString("benefit")
    val reason = j.getString("reason")
    // The offer's kind must match its terms' kind. The enabled flag is not checked against reason.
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

internal fun serviceOfferJson(v: ServiceOffer): JSONObject = JSONObject()
    .put("kind", v.kind).put("enabled", v.enabled).put("priority", v.priority)
    .put("benefit", v.benefit ?: JSONObject.NULL)
    .put("reason", v.reason).put("terms", serviceTermsJson(v.terms))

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
    // An introduction_proposed outcome needs at least one introduction id.
    require(outcome != "introduction_proposed" || introductions.isNotEmpty()) { "An actual introduction record is required." }
    // Timestamps stay as the received strings, and the parsed Instants are discarded.
    return MemberServiceCase(
        id = j.getString("id"), kind = kind, version = j.getInt("version"),
        status = status, priority = priority, effectivePriority = effective,
        benefitState = benefit, subject = j.getString("subject"),
        createdAtUtc = j.getString("createdAt"), updatedAtUtc = j.getString("updatedAt"),
        assignedStaffDisplayName = j.nullableString("assignedStaffDisplayName"),
        terms = terms, outcome = outcome, introductionIds = introductions
    )
}

internal fun serviceMessageFromJson(j: JSONObject): ServiceMessage {
    val author = j.getString("author"); require(author in setOf("member", "staff"))
    Instant.parse(j.getString("createdAt"))
    return ServiceMessage(
        j.getString("id"), j.getString("caseId"), author,
        j.getString("authorDisplayName"), j.getString("text"), j.getString("createdAt")
    )
}

internal fun serviceDetailFromJson(j: JSONObject): ServiceDetail {
    Instant.parse(j.getString("evaluatedAt"))
    val case = serviceCaseFromJson(j.getJSONObject("case"))
    val messages = j.getJSONArray("messages").objects().map { serviceMessageFromJson(it) }
    // Rejects the whole detail if there are more than 200 messages, any message belongs to another
    // case, or two messages share an id.
    require(messages.size <= 200 && messages.all { it.caseId == case.id } && messages.distinctBy { it.id }.size == messages.size) { "Public replies do not match this case." }
    return ServiceDetail(case, messages, j.getString("evaluatedAt"))
}

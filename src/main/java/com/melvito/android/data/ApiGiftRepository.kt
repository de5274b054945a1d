/*
 * Turns server JSON for gifts and referrals into domain objects, and rejects any payload whose
 * terms differ from the fixed policy the app supports. ApiGiftRepository uses the gift parsers to
 * run quote, send and refund-review calls. Before each send or review request it saves the
 * attempt, with a random requestId, into a per-member JSON map in a SessionStore. If the call
 * fails, recover() or recoverRefund() can resubmit the same requestId. An attempt is erased only
 * after a verified response, or after a 409 rejection whose code is final. The Mutex serialises
 * the suspending flows, and `synchronized` on each store guards its read-modify-write of the map.
 */
package com.melvito.android.data

import com.melvito.android.domain.CreditReturn
import com.melvito.android.domain.GiftProduct
import com.melvito.android.domain.GiftQuote
import com.melvito.android.domain.GiftReceipt
import com.melvito.android.domain.GiftRefundRequest
import com.melvito.android.domain.GiftTerms
import com.melvito.android.domain.ReferralProgramme
import com.melvito.android.domain.ReferralRecord
import org.json.JSONObject
import com.melvito.android.domain.GiftCatalogue
import com.melvito.android.domain.GiftRepository
import com.melvito.android.domain.GiftSnapshot
import com.melvito.android.domain.PendingGift
import com.melvito.android.domain.PendingGiftRefund
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

/**
 * Accepts only non-cash recognition gifts paid in CREDIT from the spending bucket with a positive
 * price; anything else fails with IllegalArgumentException.
 */
fun giftProductFromJson(j: JSONObject): GiftProduct {
    require(
        j.getString("recipientBenefit") == "recognition_only" &&
            j.getString("fundingBucket") == "spending" &&
            j.getString("unit") == "CREDIT" &&
            j.getLong("credits") > 0L
    ) { "Unsupported gift terms." }
    // Terms are optional here; an unsupported policy version also yields null terms, and send()
    // then refuses to proceed.
    return GiftProduct(j.getString("id"), j.getInt("version"), j.getString("name"), j.getLong("credits"), j.getBoolean("active"),
        j.optJSONObject("terms")?.let(::giftTermsFromJson))
}

fun giftQuoteFromJson(j: JSONObject): GiftQuote {
    val p = j.getJSONObject("product").let(::giftProductFromJson)
    // The quoted cost must equal the product price exactly, e.g. a product of 25 credits needs
    // costCredits 25; available credits may be below the cost, which send() checks later.
    require(!j.getBoolean("cashable") && j.getLong("costCredits") == p.credits &&
        j.getLong("availableCredits") >= 0L) { "The gift quote could not be verified." }
    return GiftQuote(j.getString("quoteId"), j.getString("conversationId"), j.getString("payerId"), j.getString("recipientId"), p,
        j.getLong("costCredits"), j.getLong("availableCredits"), j.getString("expiresAt"))
}

fun giftReceiptFromJson(j: JSONObject): GiftReceipt {
    val p = j.getJSONObject("product").let(::giftProductFromJson)
    // Only the two receipt states "sent" and "refunded" are accepted, and the receipt is checked
    // against the product price just as a quote is.
    require(!j.getBoolean("cashable") && j.getString("status") in setOf("sent", "refunded") &&
        j.getLong("costCredits") == p.credits) { "The gift receipt could not be verified." }
    return GiftReceipt(j.getString("id"), j.getString("conversationId"), j.getString("senderId"), j.getString("recipientId"), p,
        j.getLong("costCredits"), j.getString("status"), j.getString("createdAt"), j.nullableString("refundStatus"),
        j.optJSONObject("refund")?.let(::creditReturnFromJson))
}

fun giftTermsFromJson(j: JSONObject): GiftTerms? {
    // optInt gives 0 when the key is absent, so missing or other versions return null instead of
    // throwing.
    if (j.optInt("policyVersion") != 1) return null
    return GiftTerms(
        policyVersion = j.getInt("policyVersion"),
        quoteLifetimeSeconds = j.getInt("quoteLifetimeSeconds"),
        delivery = j.getString("delivery"),
        receivedGiftsExpire = j.getBoolean("receivedGiftsExpire"),
        cancellation = j.getString("cancellation"),
        refundReviewWindowSeconds = j.getLong("refundReviewWindowSeconds"),
        refunds = j.getString("refunds"),
        recipientEarnings = j.getBoolean("recipientEarnings")
    ).also {
        // Version 1 is accepted only with these exact values, e.g. a 120-second quote lifetime and
        // a 604,800-second (seven-day) review window; any drift throws rather than show terms the
        // app would misstate.
        require(it.quoteLifetimeSeconds == 120 && it.delivery == "immediate_recognition" &&
            !it.receivedGiftsExpire && it.cancellation == "before_confirmation" &&
            it.refundReviewWindowSeconds == 604_800L && it.refunds == "finance_review_non_cash_credit_return" &&
            !it.recipientEarnings) { "Unsupported gift policy." }
    }
}

fun creditReturnFromJson(j: JSONObject): CreditReturn {
    val refunded = j.getLong("refundedCredits")
    val credited = j.getLong("creditedCredits")
    val recovery = j.getLong("recoveryAppliedCredits")
    return CreditReturn(refunded, credited, recovery).also {
        // The parts must add up, e.g. refunded 50 = credited 30 + recovery 20; negative parts are
        // refused even when the sum balances.
        require(it.refundedCredits >= 0 && it.creditedCredits >= 0 && it.recoveryAppliedCredits >= 0 &&
            it.creditedCredits + it.recoveryAppliedCredits == it.refundedCredits) { "Invalid credit return receipt." }
    }
}

fun giftRefundFromJson(j: JSONObject): GiftRefundRequest = run {
    // With no message, a failure surfaces as the default "Failed requirement."
    // IllegalArgumentException.
    require(j.getString("status") in setOf("pending", "approved", "rejected") &&
        j.getInt("version") >= 1)
    GiftRefundRequest(
        id = j.getString("id"),
        giftId = j.getString("giftId"),
        status = j.getString("status"),
        version = j.getInt("version"),
        reason = j.getString("reason"),
        reviewReason = j.nullableString("reviewReason"),
        createdAt = j.getString("createdAt"),
        reviewedAt = j.nullableString("reviewedAt"),
        requestDeadline = j.getString("requestDeadline"),
        refund = j.optJSONObject("refund")?.let(::creditReturnFromJson)
    )
}

fun referralProgrammeFromJson(j: JSONObject): ReferralProgramme {
    // Only non-cash promotional rewards are parsed; the optional fields below become null when
    // absent or JSON null, and `active` defaults to false.
    require(j.getString("rewardBucket") == "promotional" && !j.getBoolean("cashable")) { "Unsupported referral benefit." }
    return ReferralProgramme(
        name = j.getString("name"),
        promotionalRewardCredits = j.getLong("promotionalRewardCredits"),
        currency = j.getString("currency"),
        minimumPaidMinor = j.getLong("minimumPaidMinor"),
        coolingSeconds = j.getLong("coolingSeconds"),
        allowTestPurchases = j.getBoolean("allowTestPurchases"),
        id = j.nullableString("id"),
        version = if (j.has("version") && !j.isNull("version")) j.getInt("version") else null,
        active = j.optBoolean("active", false),
        policyVersion = if (j.has("policyVersion") && !j.isNull("policyVersion")) j.getInt("policyVersion") else null,
        eligiblePurchaseKind = j.nullableString("eligiblePurchaseKind"),
        claimWindowSeconds = if (j.has("claimWindowSeconds") && !j.isNull("claimWindowSeconds")) j.getLong("claimWindowSeconds") else null,
        maxReferralsPerReferrer = if (j.has("maxReferralsPerReferrer") && !j.isNull("maxReferralsPerReferrer")) j.getInt("maxReferralsPerReferrer") else null,
        issuedCreditsExpire = if (j.has("issuedCreditsExpire") && !j.isNull("issuedCreditsExpire")) j.getBoolean("issuedCreditsExpire") else null,
        refundPolicy = j.nullableString("refundPolicy"),
        riskPolicy = j.nullableString("riskPolicy"),
        eligiblePaymentType = j.nullableString("eligiblePaymentType")
    )
}

fun referralRecordFromJson(j: JSONObject): ReferralRecord {
    val status = j.getString("status")
    // Any status outside these six fails fast rather than reaching the UI as an unknown state.
    require(status in setOf("pending", "cooling", "qualified", "withheld", "reversed", "expired")) { "Unknown referral state." }
    return ReferralRecord(
        id = j.getString("id"),
        status = status,
        promotionalRewardCredits = j.getLong("promotionalRewardCredits"),
        createdAt = j.getString("createdAt"),
        plannedRewardCredits = if (j.has("plannedRewardCredits") && !j.isNull("plannedRewardCredits")) j.getLong("plannedRewardCredits") else null,
        programme = j.optJSONObject("programme")?.let(::referralProgrammeFromJson),
        version = if (j.has("version") && !j.isNull("version")) j.getInt("version") else null,
        reasonCode = j.nullableString("reasonCode"),
        reviewRequired = if (j.has("reviewRequired") && !j.isNull("reviewRequired")) j.getBoolean("reviewRequired") else null,
        expiresAt = j.nullableString("expiresAt"),
        qualifiedAt = j.nullableString("qualifiedAt"),
        rewardAvailableAt = j.nullableString("rewardAvailableAt"),
        test = if (j.has("test") && !j.isNull("test")) j.getBoolean("test") else null
    )
}

/**
 * The credentials, pending-gift and refund stores are separate SessionStores; the last two hold a
 * JSON map keyed by member id in the session token.
 */
class ApiGiftRepository(
    internal val api: ApiClient,
    private val credentials: SessionStore,
    private val pendingStore: SessionStore,
    private val refundStore: SessionStore,
) : GiftRepository {
    /**
     * Held across suspension so that two sends or review requests cannot both create or resubmit
     * an attempt at once.
     */
    private val lock = Mutex()

    /**
     * Throws an ApiException with status 401 when no member is signed in, so callers see the same
     * failure as an expired session.
     */
    private fun owner(): String =
        credentials.readSession()?.memberId ?: throw ApiException("unauthorized", "Please sign in again.", 401)

    // Pending gift attempts are kept per member as one JSON object; unreadable data counts as empty.
    private fun allPending(): JSONObject = pendingStore.readSession()?.token?.let { runCatching { JSONObject(it) }.getOrNull() } ?: JSONObject()

    override fun pendingAttempt(): PendingGift? = credentials.readSession()?.memberId?.let(::pendingFor)

    /**
     * A missing termsAccepted key maps to null, which submit() treats as not accepted and leaves
     * out of the request.
     */
    internal fun pendingFor(owner: String): PendingGift? = synchronized(pendingStore) {
        allPending().optJSONObject(owner)?.let {
            PendingGift(owner, it.getString("quoteId"), it.getString("requestId"), if (it.has("termsAccepted")) it.getBoolean("termsAccepted") else null)
        }
    }

    /**
     * Reads the whole map, replaces this member's entry and writes it back, keeping other members'
     * attempts intact.
     */
    internal fun persist(attempt: PendingGift) = synchronized(pendingStore) {
        val all = allPending()
        all.put(attempt.ownerId, JSONObject().put("quoteId", attempt.quoteId).put("requestId", attempt.requestId).also { entry ->
            attempt.termsAccepted?.let { entry.put("termsAccepted", it) }
        })
        pendingStore.writeSession(StoredSession(all.toString()))
    }

    override suspend fun snapshot(): GiftSnapshot = coroutineScope {
        // The three requests run concurrently; if one fails, coroutineScope cancels the others and
        // rethrows.
        val catalogue = async { api.obj("GET", "gifts/catalogue") }
        val preferences = async { api.obj("GET", "me/gifts/preferences") }
        val gifts = async { api.obj("GET", "me/gifts") }
        val catJson = catalogue.await()
        // A cashable catalogue is refused outright, before any items are parsed.
        require(!catJson.getBoolean("cashable")) { "Unsupported gift terms." }
        val catalog = GiftCatalogue(catJson.getBoolean("enabled"), catJson.getJSONArray("items").objects().map(::giftProductFromJson), catJson.nullableString("message"))
        // The pending attempts come from local storage, not the server, so the snapshot shows
        // whether a recovery is due.
        GiftSnapshot(catalog, preferences.await().getBoolean("acceptGifts"), gifts.await().getJSONArray("items").objects().map(::giftReceiptFromJson), pendingAttempt(), pendingRefundAttempt())
    }

    override suspend fun preferences(acceptGifts: Boolean) {
        api.obj("PATCH", "me/gifts/preferences", JSONObject().put("acceptGifts", acceptGifts))
    }

    override suspend fun quote(conversationId: String, giftId: String): GiftQuote {
        // A new quote is refused while an unrecovered attempt exists, so one member never has two
        // attempts with different requestIds.
        check(pendingAttempt() == null) { "Recover your previous gift attempt before sending another." }
        val quote = giftQuoteFromJson(api.obj("POST", "gifts/quote", JSONObject().put("conversationId", conversationId).put("giftId", giftId)))
        // The response is matched to the signed-in member and to the requested conversation and
        // gift before it is returned.
        check(quote.payerId == owner() && quote.conversationId == conversationId && quote.product.id == giftId) { "The quote does not match this account or conversation." }
        return quote
    }

    override suspend fun send(quote: GiftQuote, termsAccepted: Boolean): GiftReceipt = lock.withExpectedMember(credentials) { expected ->
        check(termsAccepted && quote.product.terms != null) { "Review and explicitly accept the quoted gift policy before sending." }
        // Instant.parse needs an ISO-8601 expiresAt; a malformed value throws
        // DateTimeParseException before any request is made.
        check(quote.payerId == expected && Instant.parse(quote.expiresAt).isAfter(Instant.now()) && quote.availableCredits >= quote.costCredits) { "Review a current quote with sufficient spending credits." }
        // Resending the same quote reuses the stored requestId, so a retry is the same request; a
        // different quote is refused until the old one is recovered. A new attempt is persisted
        // before the network call, so a crash mid-send stays recoverable.
        val attempt = pendingFor(expected)?.also {
            check(it.quoteId == quote.quoteId) { "Recover your previous gift attempt first." }
        } ?: PendingGift(expected, quote.quoteId, UUID.randomUUID().toString(), true).also(::persist)
        submit(attempt)
    }

    /**
     * Resubmits the stored attempt with its original requestId and stored termsAccepted flag.
     */
    override suspend fun recover(): GiftReceipt = lock.withExpectedMember(credentials) { expected ->
        submit(pendingFor(expected) ?: error("No gift attempt needs recovery."))
    }

    internal suspend fun submit(attempt: PendingGift): GiftReceipt {
        // Checked before and again after the call, so a receipt is never recorded if the signed-in
        // account changed in between.
        check(owner() == attempt.ownerId) { "The gift belongs to another account." }
        return try {
            giftReceiptFromJson(api.obj("POST", "gifts", JSONObject().put("quoteId", attempt.quoteId).put("requestId", attempt.requestId).also { if (attempt.termsAccepted == true) it.put("termsAccepted", true) }, attempt.ownerId)).also { receipt ->
                check(owner() == attempt.ownerId && receipt.senderId == attempt.ownerId) { "The account changed while sending." }
                // The attempt is erased only after the receipt parses and matches; a parse or
                // mismatch failure leaves it stored for recover().
                eraseSend(attempt.ownerId)
            }
        } catch (error: ApiException) {
            // The server rejected this attempt for good, so it cannot be retried.
            if (credentials.readSession()?.memberId == attempt.ownerId && error.status == 409 &&
                error.code in setOf("gift_quote_expired", "gift_terms_changed", "insufficient_balance")) {
                // Other failures, such as network errors, other status codes or other 409 codes,
                // keep the attempt so it can be resent with the same requestId.
                eraseSend(attempt.ownerId)
            }
            throw error
        }
    }

    private fun eraseSend(ownerId: String) = synchronized(pendingStore) {
        val all = allPending()
        all.remove(ownerId)
        // An empty map clears the store instead of writing "{}".
        if (all.length() == 0) pendingStore.clear() else pendingStore.writeSession(StoredSession(all.toString()))
    }

    /**
     * Unlike allPending, unreadable stored text is not caught here; the JSONObject constructor
     * throws JSONException to the caller.
     */
    private fun allRefunds(): JSONObject = refundStore.readSession()?.token?.let(::JSONObject) ?: JSONObject()

    override fun pendingRefundAttempt(): PendingGiftRefund? = credentials.readSession()?.memberId?.let(::pendingRefundFor)

    private fun pendingRefundFor(id: String): PendingGiftRefund? = synchronized(refundStore) {
        allRefunds().optJSONObject(id)?.let {
            PendingGiftRefund(id, it.getString("giftId"), it.getString("requestId"), it.getString("reason"))
        }
    }

    private fun persistRefund(a: PendingGiftRefund) = synchronized(refundStore) {
        val all = allRefunds()
        all.put(a.ownerId, JSONObject().put("giftId", a.giftId).put("requestId", a.requestId).put("reason", a.reason))
        refundStore.writeSession(StoredSession(all.toString()))
    }

    private fun eraseRefund(ownerId: String) = synchronized(refundStore) {
        val all = allRefunds(); all.remove(ownerId)
        if (all.length() == 0) refundStore.clear() else refundStore.writeSession(StoredSession(all.toString()))
    }

    /**
     * Drops both kinds of recoverable attempt for one member, e.g. when that member's local data
     * is being removed.
     */
    override fun erasePending(ownerId: String) { eraseSend(ownerId); eraseRefund(ownerId) }

    override suspend fun refundRequest(giftId: String): GiftRefundRequest? = try {
        giftRefundFromJson(api.obj("GET", "gifts/$giftId/refund-request"))
    } catch (error: ApiException) {
        // A 404 means no review request exists for this gift; every other failure propagates.
        if (error.status == 404) null else throw error
    }

    override suspend fun requestRefund(giftId: String, reason: String): GiftRefundRequest =
        lock.withExpectedMember(credentials) { expected ->
            check(pendingRefundFor(expected) == null) { "Recover your earlier gift review request first." }
            // Length is counted after trimming, e.g. " too short " trims to 9 characters and is
            // refused; the trimmed text is what gets stored and sent.
            require(reason.trim().length in 10..1_000) { "Provide a review reason between 10 and 1,000 characters." }
            // Persisted before submitting, as with gifts, so a failed call can be resent by
            // recoverRefund() under the same requestId.
            submitRefund(PendingGiftRefund(expected, giftId, UUID.randomUUID().toString(), reason.trim()).also(::persistRefund))
        }

    override suspend fun recoverRefund(): GiftRefundRequest = lock.withExpectedMember(credentials) { expected ->
        submitRefund(pendingRefundFor(expected) ?: error("No gift review request needs recovery."))
    }

    private suspend fun submitRefund(a: PendingGiftRefund): GiftRefundRequest {
        // The owner is checked both before and after the call, as in submit(), and the response
        // must name the same gift before the stored request is erased.
        check(owner() == a.ownerId) { "This review request belongs to another account." }
        return try {
            giftRefundFromJson(api.obj("POST", "gifts/${a.giftId}/refund-request",
                JSONObject().put("requestId", a.requestId).put("reason", a.reason), a.ownerId)).also { value ->
                check(owner() == a.ownerId && value.giftId == a.giftId) { "The review response does not match this account or gift." }
                eraseRefund(a.ownerId)
            }
        } catch (error: ApiException) {
            // The server rejected this review request for good, so it cannot be retried.
            if (credentials.readSession()?.memberId == a.ownerId && error.status == 409 &&
                error.code in setOf("historical_gift_review", "gift_review_window_closed", "gift_review_exists")) {
                // Only these final 409 codes discard the stored request, and only while the same
                // member is signed in; anything else keeps it for recoverRefund().
                eraseRefund(a.ownerId)
            }
            throw error
        }
    }
}

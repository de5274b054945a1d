/*
 * Fetches a member's earnings and payout history, requests withdrawal quotes, and submits
 * withdrawals through ApiClient, then turns the JSON replies into checked domain records. Before a
 * withdrawal is sent, the quote id and a generated request id are stored for that member. The
 * store is one JSON object, keyed by owner id, kept in the token field of pendingStore's session.
 * An interrupted or failed submit can then be sent again by recover with the same request id.
 * request and recover run through lock.withExpectedMember, and every read or write of the pending
 * map is synchronized on pendingStore. The stored attempt is erased after a success, or after one
 * of the listed 409 rejections for the same owner.
 */
package com.melvito.android.data

import com.melvito.android.domain.EarningsRepository
import com.melvito.android.domain.EarningsSnapshot
import com.melvito.android.domain.PayoutQuote
import com.melvito.android.domain.PayoutRecord
import com.melvito.android.domain.PendingPayout
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import com.melvito.android.domain.EarningRecord
import com.melvito.android.domain.EarningsCurrencyBalance
import com.melvito.android.domain.EarningsPolicy
import com.melvito.android.domain.EarningsSummary

/** Owner-bound earnings and payout repository that keeps pending withdrawal attempts per member. */
class ApiEarningsRepository(
    private val api: ApiClient,
    private val credentials: SessionStore,
    private val pendingStore: SessionStore,
) : EarningsRepository {
    /**
     * This Mutex is passed to withExpectedMember by request and recover, so the two never submit
     * at the same time within this repository.
     */
    private val lock = Mutex()
    /**
     * Throws ApiException with status 401 when there is no session or it has no member id; quote
     * and submit call it again after network calls to notice a sign-out or account switch.
     */
    private fun owner(): String =
        credentials.readSession()?.memberId ?: throw ApiException("unauthorized", "Please sign in again.", 401)

    /**
     * Returns an empty object when pendingStore has no session or its text is not valid JSON, so a
     * corrupt store reads as "nothing pending" and is overwritten by the next persist.
     */
    private fun allPending(): JSONObject =
        pendingStore.readSession()?.token?.let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } ?: JSONObject()

    /**
     * Returns null when signed out instead of throwing as owner() does, which lets snapshot and
     * quote run without a session check.
     */
    override fun pendingAttempt(): PendingPayout? = credentials.readSession()?.memberId?.let(::pendingFor)
    /**
     * Locked on the same monitor as persist and erasePending, so a read never sees a half-finished
     * read-modify-write.
     */
    private fun pendingFor(owner: String): PendingPayout? = synchronized(pendingStore) {
        allPending().optJSONObject(owner)?.let {
            PendingPayout(owner, it.getString("quoteId"), it.getString("requestId"))
        }
    }

    /**
     * Rewrites the whole map: an existing entry for the same owner is replaced, and other members'
     * entries are kept.
     */
    private fun persist(attempt: PendingPayout) = synchronized(pendingStore) {
        val all = allPending().put(
            attempt.ownerId,
            JSONObject().put("quoteId", attempt.quoteId).put("requestId", attempt.requestId),
        )
        pendingStore.writeSession(StoredSession(all.toString()))
    }

    /**
     * Removing the last entry clears the store completely. Removing an owner that is not present
     * just writes the same map back.
     */
    override fun erasePending(ownerId: String) = synchronized(pendingStore) {
        val all = allPending().apply { remove(ownerId) }
        if (all.length() == 0) pendingStore.clear() else pendingStore.writeSession(StoredSession(all.toString()))
    }

    /**
     * Both GETs run at once inside coroutineScope, so if one fails the other is cancelled and the
     * error reaches the caller.
     */
    override suspend fun snapshot(): EarningsSnapshot = coroutineScope {
        val summary = async { api.obj("GET", "me/earnings") }; val payouts = async { api.obj("GET", "me/payouts") }
        val p = payouts.await()
        // The pending attempt is read only after both responses arrive, from local storage rather
        // than from the server.
        EarningsSnapshot(earningsFromJson(summary.await()), p.getBoolean("enabled"), p.getJSONArray("items").objects().map { payoutFromJson(it) }, pendingAttempt())
    }

    /**
     * Refuses to quote while any attempt is stored for the signed-in member; the amount must be at
     * least 1 minor unit.
     */
    override suspend fun quote(amountMinor: Long): PayoutQuote {
        check(pendingAttempt() == null) { "Recover your previous withdrawal attempt first." }
        require(amountMinor > 0)
        val owner = owner()
        // ownerId comes from the local session, not the response. The later check reads the owner
        // again, so a switch during the call fails, and only USD is accepted even though the
        // parser also allows THB.
        return payoutQuoteFromJson(api.obj("POST", "me/payouts/quote", JSONObject().put("amountMinor", amountMinor), owner))
            .copy(ownerId = owner)
            .also { check(owner() == owner && it.currency == "USD") { "New withdrawals require current owner-bound USD terms." } }
    }

    override suspend fun request(quote: PayoutQuote): PayoutRecord = lock.withExpectedMember(credentials) { owner ->
        check(quote.ownerId == owner && quote.currency == "USD" && Instant.parse(quote.expiresAt).isAfter(Instant.now())) {
            "Review a fresh account-bound USD withdrawal quote."
        }
        // A stored attempt for a different quote blocks this request until it is recovered or
        // erased.
        val previous = pendingFor(owner)
        check(previous == null || previous.quoteId == quote.quoteId) { "Recover your previous withdrawal attempt first." }
        // Retrying the same quote reuses the stored request id. Otherwise a new UUID is saved
        // before the network call, so a crash mid-request leaves something for recover to resend.
        val attempt = previous ?: PendingPayout(owner, quote.quoteId, UUID.randomUUID().toString()).also(::persist)
        submit(attempt)
    }

    /**
     * Resends the stored attempt unchanged and throws IllegalStateException when nothing is stored
     * for the current owner.
     */
    override suspend fun recover(): PayoutRecord = lock.withExpectedMember(credentials) { owner ->
        submit(pendingFor(owner) ?: throw IllegalStateException("No withdrawal needs recovery."))
    }

    private suspend fun submit(attempt: PendingPayout): PayoutRecord {
        // Checked again after the call as well. If the account changed while the POST was running,
        // the check throws and the entry is left in place.
        check(owner() == attempt.ownerId) { "The account changed." }
        return try {
            // The request id sent is the stored one, so a resend after a lost response carries the
            // same id as the first try.
            val record = payoutFromJson(api.obj("POST", "me/payouts", JSONObject().put("quoteId", attempt.quoteId).put("requestId", attempt.requestId), attempt.ownerId))
            check(owner() == attempt.ownerId) { "The account changed." }
            erasePending(attempt.ownerId)
            record
        } catch (error: ApiException) {
            // Drop the stored attempt when the server rejects it for good, so a new quote can be requested.
            if (credentials.readSession()?.memberId == attempt.ownerId && error.status == 409 && error.code in setOf(
                    "payout_quote_expired",
                    "payout_terms_changed",
                    "earning_recovery_required",
                    "earnings_source_untraced",
                )
            ) erasePending(attempt.ownerId)
            // Any other ApiException status or code keeps the attempt for recover. Exceptions that
            // are not ApiException skip this block and also keep it.
            throw error
        }
    }
}

/**
 * Returns the currency string and rejects anything other than USD or THB with
 * IllegalArgumentException.
 */
private fun moneyCurrency(j: JSONObject) = j.getString("currency").also {
    require(it in listOf("USD", "THB")) { "Unsupported earning currency." }
}

fun earningsFromJson(j: JSONObject): EarningsSummary {
    val currency = moneyCurrency(j)
    val policyJson = j.optJSONObject("policy")
    val policy = policyJson?.let {
        val policyCurrency = moneyCurrency(it)
        val basis = it.optString("earningsBasis", "credit_valuation")
        // An allocated_capture basis fixes the valuation at 0 over 1 without reading those fields,
        // which passes the denominator > 0 check below. A missing basis defaults to
        // credit_valuation.
        val numerator = if (basis == "allocated_capture") 0L else appointmentLong(it, "valuationNumeratorMinor")
        val denominator = if (basis == "allocated_capture") 1L else appointmentLong(it, "valuationDenominatorCredits")
        val commissionBps = appointmentInt(it, "platformCommissionBps")
        // An unknown basis or any other wrong value fails here with no message. The policy's
        // currency may differ from the summary's.
        require(basis in setOf("credit_valuation", "allocated_capture") &&
            it.getString("rounding") == "floor_member" &&
            it.getString("refundTreatment") == "full_earning_reversal" &&
            denominator > 0L &&
            numerator >= 0L &&
            commissionBps in 0..10000)
        EarningsPolicy(
            id = it.getString("id"),
            version = it.getInt("version"),
            valuationNumeratorMinor = numerator,
            valuationDenominatorCredits = denominator,
            platformCommissionBps = commissionBps,
            coolingSeconds = it.getLong("coolingSeconds"),
            minimumPayoutMinor = it.getLong("minimumPayoutMinor"),
            payoutFeeMinor = it.getLong("payoutFeeMinor"),
            payoutDelaySeconds = it.getLong("payoutDelaySeconds"),
            eligibilityReference = it.getString("eligibilityReference"),
            refundFeeOnReversal = it.getBoolean("refundFeeOnReversal"),
            currency = policyCurrency,
            earningsBasis = basis
        )
    }
    // Each item's currency is checked on its own and is not required to match the summary
    // currency.
    val items = j.getJSONArray("items").objects().map {
        val itemCurrency = moneyCurrency(it)
        EarningRecord(
            id = it.getString("id"),
            sourceKind = it.getString("sourceKind"),
            consumedCredits = it.getLong("consumedCredits"),
            grossMinor = it.getLong("grossMinor"),
            commissionMinor = it.getLong("commissionMinor"),
            netMinor = it.getLong("netMinor"),
            status = it.getString("status"),
            availableAt = it.getString("availableAt"),
            createdAt = it.getString("createdAt"),
            test = it.getBoolean("test"),
            currency = itemCurrency
        )
    }
    // A response without a balances array yields no per-currency balances.
    val balances = j.optJSONArray("balances")?.objects()?.map {
        val balanceCurrency = moneyCurrency(it)
        val unit = it.getString("unit")
        // For example, a USD balance must use the unit USD_MINOR or TEST_USD_MINOR; THB_MINOR on a
        // USD row is rejected.
        require(unit in listOf("${balanceCurrency}_MINOR", "TEST_${balanceCurrency}_MINOR")) { "Ledger currency binding is invalid." }
        EarningsCurrencyBalance(
            currency = balanceCurrency,
            unit = unit,
            pendingMinor = it.getLong("pendingMinor"),
            availableMinor = it.getLong("availableMinor"),
            reservedMinor = it.getLong("reservedMinor"),
            recoveryMinor = it.getLong("recoveryMinor")
        )
    } ?: emptyList()
    return EarningsSummary(
        enabled = j.getBoolean("enabled"),
        test = if (j.isNull("test")) null else j.getBoolean("test"),
        earningEnabled = j.getBoolean("earningEnabled"),
        payoutEnabled = j.getBoolean("payoutEnabled"),
        pendingMinor = j.getLong("pendingMinor"),
        availableMinor = j.getLong("availableMinor"),
        reservedMinor = j.getLong("reservedMinor"),
        recoveryMinor = j.getLong("recoveryMinor"),
        policy = policy,
        items = items,
        message = j.nullableString("message"),
        currency = currency,
        balances = balances
    )
}

fun payoutQuoteFromJson(j: JSONObject): PayoutQuote {
    val currency = moneyCurrency(j)
    val amount = j.getLong("amountMinor")
    val fee = j.getLong("feeMinor")
    val net = j.getLong("netMinor")
    // The three amounts must agree: for example, amountMinor 5000 with feeMinor 100 requires
    // netMinor 4900, and a zero net is rejected.
    require(amount > 0L && fee >= 0L && net > 0L && amount - fee == net) { "The withdrawal quote could not be verified." }
    return PayoutQuote(
        quoteId = j.getString("quoteId"),
        amountMinor = amount,
        feeMinor = fee,
        netMinor = net,
        policyVersion = j.getInt("policyVersion"),
        destinationLabel = j.getString("destinationLabel"),
        reviewableAt = j.getString("reviewableAt"),
        expiresAt = j.getString("expiresAt"),
        currency = currency
    )
}

fun payoutFromJson(j: JSONObject): PayoutRecord {
    val currency = moneyCurrency(j)
    val status = j.getString("status")
    // Any status outside these seven values fails the whole parse, including inside snapshot's
    // payout list.
    require(status in listOf("pending", "approved", "processing", "paid", "failed", "reversed", "rejected")) { "Unknown withdrawal state." }
    val amount = j.getLong("amountMinor")
    val fee = j.getLong("feeMinor")
    val net = j.getLong("netMinor")
    // Same arithmetic rule as for quotes, but a failure throws IllegalArgumentException with no
    // message.
    require(amount > 0L && fee >= 0L && net > 0L && amount - fee == net)
    return PayoutRecord(
        id = j.getString("id"),
        amountMinor = amount,
        feeMinor = fee,
        netMinor = net,
        status = status,
        destinationLabel = j.getString("destinationLabel"),
        createdAt = j.getString("createdAt"),
        reviewableAt = j.getString("reviewableAt"),
        settledAt = j.nullableString("settledAt"),
        reason = j.nullableString("reason"),
        test = j.getBoolean("test"),
        currency = currency
    )
}

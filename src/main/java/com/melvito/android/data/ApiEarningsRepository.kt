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

/** Owner-bound earnings and payout repository that keeps pending withdrawal attempts per member. */
class ApiEarningsRepository(
    private val api: ApiClient,
    private val credentials: SessionStore,
    private val pendingStore: SessionStore,
) : EarningsRepository {
    private val lock = Mutex()
    private fun owner(): String =
        credentials.readSession()?.memberId ?: throw ApiException("unauthorized", "Please sign in again.", 401)

    /**
     * Attempts for all members share one JSON object keyed by member id, kept in the token field.
     * Unreadable content counts as empty, so the next write replaces it.
     */
    private fun allPending(): JSONObject =
        pendingStore.readSession()?.token?.let { runCatching { JSONObject(it) }.getOrDefault(JSONObject()) } ?: JSONObject()

    /**
     * Returns null when signed out instead of throwing.
     */
    override fun pendingAttempt(): PendingPayout? = credentials.readSession()?.memberId?.let(::pendingFor)
    /**
     * Reads and writes lock on pendingStore because every change rewrites the whole shared object.
     */
    private fun pendingFor(owner: String): PendingPayout? = synchronized(pendingStore) {
        allPending().optJSONObject(owner)?.let {
            PendingPayout(owner, it.getString("quoteId"), it.getString("requestId"))
        }
    }

    private fun persist(attempt: PendingPayout) = synchronized(pendingStore) {
        val all = allPending().put(
            attempt.ownerId,
            JSONObject().put("quoteId", attempt.quoteId).put("requestId", attempt.requestId),
        )
        pendingStore.writeSession(StoredSession(all.toString()))
    }

    override fun erasePending(ownerId: String) = synchronized(pendingStore) {
        val all = allPending().apply { remove(ownerId) }
        // The store is cleared once no member has an attempt left.
        if (all.length() == 0) pendingStore.clear() else pendingStore.writeSession(StoredSession(all.toString()))
    }

    override suspend fun snapshot(): EarningsSnapshot = coroutineScope {
        val summary = async { api.obj("GET", "me/earnings") }; val payouts = async { api.obj("GET", "me/payouts") }
        val p = payouts.await()
        EarningsSnapshot(summary.await().earningsFromJson(), p.getBoolean("enabled"), p.getJSONArray("items").objects().map { it.payoutFromJson() }, pendingAttempt())
    }

    override suspend fun quote(amountMinor: Long): PayoutQuote {
        check(pendingAttempt() == null) { "Recover your previous withdrawal attempt first." }
        require(amountMinor > 0)
        val owner = owner()
        return api.obj("POST", "me/payouts/quote", JSONObject().put("amountMinor", amountMinor), owner)
            .payoutQuoteFromJson().copy(ownerId = owner)
            .also { check(owner() == owner && it.currency == "USD") { "New withdrawals require current owner-bound USD terms." } }
    }

    override suspend fun request(quote: PayoutQuote): PayoutRecord = lock.withExpectedMember(credentials) { owner ->
        check(quote.ownerId == owner && quote.currency == "USD" && Instant.parse(quote.expiresAt).isAfter(Instant.now())) {
            "Review a fresh account-bound USD withdrawal quote."
        }
        val previous = pendingFor(owner)
        // Each member holds at most one pending attempt, and a different quote is refused until
        // that attempt is recovered or erased.
        check(previous == null || previous.quoteId == quote.quoteId) { "Recover your previous withdrawal attempt first." }
        // Reusing the stored attempt resubmits the same requestId for this quote. A new attempt is
        // persisted before submitting, so a failed call leaves it for recover().
        val attempt = previous ?: PendingPayout(owner, quote.quoteId, UUID.randomUUID().toString()).also(::persist)
        submit(attempt)
    }

    override suspend fun recover(): PayoutRecord = lock.withExpectedMember(credentials) { owner ->
        submit(pendingFor(owner) ?: throw IllegalStateException("No withdrawal needs recovery."))
    }

    private suspend fun submit(attempt: PendingPayout): PayoutRecord {
        check(owner() == attempt.ownerId) { "The account changed." }
        return try {
            val record = api.obj("POST", "me/payouts", JSONObject().put("quoteId", attempt.quoteId).put("requestId", attempt.requestId), attempt.ownerId).payoutFromJson()
            // An owner change during the call throws a non-API exception, which leaves the attempt
            // stored.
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
            // Other failures keep the attempt, so recover() can retry it with the same requestId.
            throw error
        }
    }
}

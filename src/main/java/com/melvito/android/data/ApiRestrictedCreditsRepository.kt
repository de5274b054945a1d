/*
 * Fetches a member's reinvestment summary and promotional bundle catalogue, quotes a conversion or
 * bundle award against the terms the member saw, and submits it. Before any submission, convert
 * and claim save the quote plus a fresh random request id in one JSON document in store, keyed by
 * member id and kind. recoverConversion and recoverClaim then resend that same saved request.
 * Because the signed-in member can change while a call is suspended, the code reads the member
 * before each request and checks it again afterwards. A saved entry is removed after a matching
 * receipt or one of the listed 409 conflicts, and kept after any other failure.
 */
package com.melvito.android.data

import com.melvito.android.domain.BundleCatalogue
import com.melvito.android.domain.BundleClaim
import com.melvito.android.domain.BundleOffer
import com.melvito.android.domain.BundleQuote
import com.melvito.android.domain.PendingRestrictedCredits
import com.melvito.android.domain.ReinvestmentPolicy
import com.melvito.android.domain.ReinvestmentQuote
import com.melvito.android.domain.ReinvestmentRecord
import com.melvito.android.domain.ReinvestmentSummary
import com.melvito.android.domain.RestrictedCreditsRepository

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * credentials and store are both SessionStore instances. credentials supplies the signed-in
 * memberId, and store holds the saved-request document in its token field. now is injected so
 * quote expiry can be checked against a controllable clock.
 */
class ApiRestrictedCreditsRepository internal constructor(
    private val api: ApiClient,
    private val credentials: SessionStore,
    private val store: SessionStore,
    private val now: () -> Instant = { Instant.now() },
) : RestrictedCreditsRepository {
    // Shared by convert, claim and both recovery calls through withExpectedMember.
    private val lock = Mutex()

    // Throws a 401 ApiException when no one is signed in. Comparing its result before and after a
    // suspension detects a member switch.
    private fun actor(): String =
        credentials.readSession()?.memberId ?: throw ApiException("unauthorized", "Please sign in again.", 401)

    // The store keeps one JSON document: member id -> kind -> saved request.
    private fun root(): JSONObject = store.readSession()?.token?.let(::JSONObject) ?: JSONObject()

    // Returns null when the owner or kind entry is absent. The default owner calls actor(), so
    // this throws when signed out.
    internal fun saved(kind: String, owner: String = actor()): JSONObject? = synchronized(store) {
        root().optJSONObject(owner)?.optJSONObject(kind)
    }

    // Unlike saved(), this returns null instead of throwing when signed out. Any kind other than
    // the two listed fails require.
    override fun pending(kind: String): PendingRestrictedCredits? {
        require(kind in setOf("conversion", "bundle"))
        val owner = credentials.readSession()?.memberId ?: return null
        return saved(kind, owner)?.let {
            PendingRestrictedCredits(
                ownerId = owner,
                kind = kind,
                quoteId = it.getString("quoteId"),
                requestId = it.getString("requestId"),
            )
        }
    }

    // Read-modify-write of the whole document under the store lock. Each call generates a new
    // UUID, so calling it again would replace the saved request id. That is why callers first
    // check that nothing is pending.
    internal fun persist(kind: String, owner: String, quote: JSONObject) = synchronized(store) {
        check(actor() == owner)
        val all = root()
        val member = all.optJSONObject(owner) ?: JSONObject()
        member.put(kind, JSONObject()
            .put("quoteId", quote.getString("quoteId"))
            .put("requestId", UUID.randomUUID().toString())
            .put("quote", quote))
        all.put(owner, member)
        store.writeSession(StoredSession(all.toString()))
    }

    // Removes the kind, then the member when it becomes empty, then the whole store when nothing
    // remains. Example: {"m1":{"conversion":{…}}} cleared for conversion leaves {}, so
    // store.clear() runs.
    private fun clear(kind: String, owner: String) = synchronized(store) {
        val all = root()
        val member = all.optJSONObject(owner) ?: return@synchronized
        member.remove(kind)
        if (member.length() == 0) all.remove(owner) else all.put(owner, member)
        if (all.length() == 0) store.clear() else store.writeSession(StoredSession(all.toString()))
    }

    // Drops every kind saved for ownerId, whether or not that member is signed in.
    override fun erase(ownerId: String) = synchronized(store) {
        val all = root()
        all.remove(ownerId)
        if (all.length() == 0) store.clear() else store.writeSession(StoredSession(all.toString()))
    }

    override suspend fun reinvestment(): ReinvestmentSummary {
        val owner = actor()
        val value = reinvestmentSummaryFromJson(api.obj("GET", "me/earnings/reinvestment", expectedMemberId = owner))
        // Rejects the result if a different member signed in while the request was in flight.
        check(actor() == owner)
        return value
    }

    override suspend fun bundles(): BundleCatalogue {
        val owner = actor()
        val value = bundleCatalogueFromJson(api.obj("GET", "me/promotional-bundles", expectedMemberId = owner))
        check(actor() == owner)
        return value
    }

    override suspend fun quoteReinvestment(
        amountMinor: Long,
        displayed: ReinvestmentPolicy,
    ): ReinvestmentQuote {
        val owner = actor()
        // Only one saved conversion is allowed. A new quote is refused until the pending one is
        // recovered or cleared.
        check(pending("conversion") == null)
        // The bounds are inclusive. With minimum 1000 and maximum 50000, 50000 passes and 50001
        // fails.
        require(
            displayed.active &&
                amountMinor in displayed.minimumMinor..displayed.maximumMinor,
        )
        // The quote is stamped with the requesting member, and submitConversion later checks that
        // stamp against the saved owner.
        val value = reinvestmentQuoteFromJson(
            api.obj(
                "POST",
                "me/earnings/reinvestment/quote",
                JSONObject().put("amountMinor", amountMinor)
                    .put("expectedPolicyVersion", displayed.version),
                expectedMemberId = owner,
            ),
        ).copy(ownerId = owner)
        // The server's quote must repeat the displayed policy and the amount exactly, and must
        // still be unexpired. Otherwise the caller sees the review message.
        check(
            actor() == owner &&
                value.values.policy == displayed &&
                value.values.amountMinor == amountMinor &&
                Instant.parse(value.expiresAt).isAfter(now()),
        ) { "Review the current conversion terms." }
        return value
    }

    override suspend fun convert(
        quote: ReinvestmentQuote,
        accepted: Boolean,
    ): ReinvestmentRecord = lock.withExpectedMember(credentials) {
        // A false accepted fails here, before anything is saved.
        require(accepted)
        check(pending("conversion") == null)
        // Saving happens before the network call, so a timeout or crash still leaves the request
        // available to recoverConversion.
        persist("conversion", it, quote.raw)
        submitConversion(it)
    }

    override suspend fun recoverConversion() = lock.withExpectedMember(credentials) { submitConversion(it) }

    internal suspend fun submitConversion(owner: String): ReinvestmentRecord {
        check(actor() == owner)
        // Errors when there is nothing saved to send.
        val saved = saved("conversion", owner) ?: error("No conversion needs recovery.")
        val quote = reinvestmentQuoteFromJson(saved.getJSONObject("quote"))
        check(quote.ownerId == owner)
        // The same saved id is sent on every attempt for this quote.
        val request = saved.getString("requestId")
        try {
            val value = reinvestmentRecordFromJson(
                api.obj(
                    "POST",
                    "me/earnings/reinvestments",
                    JSONObject()
                        .put("quoteId", quote.quoteId)
                        .put("requestId", request)
                        .put("noncashTermsAccepted", true),
                    expectedMemberId = owner,
                ),
            )
            // The receipt must echo the saved request id, the quote id and the quoted values. A
            // mismatch throws and keeps the saved entry.
            check(
                actor() == owner &&
                    value.requestId == request &&
                    value.quoteId == quote.quoteId &&
                    value.values == quote.values,
            ) { "The conversion receipt does not match the original consent." }
            // Cleared only after a receipt that matches.
            clear("conversion", owner)
            return value
        } catch (error: ApiException) {
            // These conflicts mean the saved request can never succeed, so it is dropped.
            if (
                credentials.readSession()?.memberId == owner &&
                error.status == 409 &&
                error.code in setOf(
                    "reinvestment_quote_expired",
                    "reinvestment_policy_changed",
                    "reinvestment_recovery_changed",
                    "reinvestment_recovery_pending",
                    "earnings_source_untraced",
                )
            ) {
                // Cleared only while the same member is still signed in. Other statuses or codes,
                // and errors that are not ApiException, leave the entry for recovery.
                clear("conversion", owner)
            }
            throw error
        }
    }

    override suspend fun quoteBundle(displayed: BundleOffer): BundleQuote {
        val owner = actor()
        // Only one saved bundle claim is allowed at a time.
        check(pending("bundle") == null)
        val value = bundleQuoteFromJson(
            api.obj(
                "POST",
                "me/promotional-bundles/quote",
                JSONObject().put("bundleId", displayed.id)
                    .put("expectedBundleVersion", displayed.version),
                expectedMemberId = owner,
            ),
        ).copy(ownerId = owner)
        // The quoted offer must equal the displayed one and must not yet have expired.
        check(
            actor() == owner &&
                value.offer == displayed &&
                Instant.parse(value.expiresAt).isAfter(now()),
        ) { "Review the current selected-member award terms." }
        return value
    }

    override suspend fun claim(
        quote: BundleQuote,
        accepted: Boolean,
    ): BundleClaim = lock.withExpectedMember(credentials) {
        require(accepted)
        check(pending("bundle") == null)
        // Saved before sending, mirroring convert, so recoverClaim can resend the same request id.
        persist("bundle", it, quote.raw)
        submitClaim(it)
    }

    override suspend fun recoverClaim() = lock.withExpectedMember(credentials) { submitClaim(it) }

    internal suspend fun submitClaim(owner: String): BundleClaim {
        check(actor() == owner)
        // Errors when no claim is saved.
        val saved = saved("bundle", owner) ?: error("No award claim needs recovery.")
        val quote = bundleQuoteFromJson(saved.getJSONObject("quote"))
        check(quote.ownerId == owner)
        val request = saved.getString("requestId")
        try {
            val value = bundleClaimFromJson(
                api.obj(
                    "POST",
                    "me/promotional-bundles/claims",
                    JSONObject()
                        .put("quoteId", quote.quoteId)
                        .put("requestId", request)
                        .put("noncashTermsAccepted", true),
                    expectedMemberId = owner,
                ),
            )
            // The receipt must match the saved request id, the quote id and the offer. Otherwise
            // the entry stays.
            check(
                actor() == owner &&
                    value.requestId == request &&
                    value.quoteId == quote.quoteId &&
                    value.offer == quote.offer,
            ) { "The award receipt does not match the original consent." }
            clear("bundle", owner)
            return value
        } catch (error: ApiException) {
            // These conflicts mean the saved request can never succeed, so it is dropped.
            if (
                credentials.readSession()?.memberId == owner &&
                error.status == 409 &&
                error.code in setOf(
                    "promotional_quote_expired",
                    "promotional_terms_changed",
                    "promotional_offer_unavailable",
                    "promotional_offer_not_started",
                    "promotional_eligibility_required",
                    "credit_recovery_required",
                    "promotional_budget_exhausted",
                    "promotional_already_claimed",
                    "promotional_bundles_disabled",
                )
            ) {
                // Dropped only for the listed 409 codes while the owner is still signed in. The
                // error is rethrown either way.
                clear("bundle", owner)
            }
            throw error
        }
    }
}

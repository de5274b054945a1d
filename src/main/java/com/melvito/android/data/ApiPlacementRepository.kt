/*
 * Talks to the placement endpoints for paid profile placements: it loads the catalogue and
 * history, lists placed profiles, confirms online presence, fetches quotes, and activates or
 * cancels placements. Each activation or cancellation is first written as a pending attempt into a
 * separate store, in a JSON object keyed by member id. The request is then submitted with that
 * attempt's requestId. The record is erased when a matching reply arrives or a listed 409 conflict
 * occurs; otherwise recover resubmits it unchanged. The top-level parsers reject any server JSON
 * whose terms differ from the fixed values the client accepts.
 */
package com.melvito.android.data

import com.melvito.android.domain.MemberPlacement
import com.melvito.android.domain.PendingPlacement
import com.melvito.android.domain.PlacementDisplay
import com.melvito.android.domain.PlacementQuote
import com.melvito.android.domain.PlacementRepository
import com.melvito.android.domain.PlacementSnapshot
import com.melvito.android.domain.placementKinds
import com.melvito.android.domain.ProfileFilters

import java.time.Instant
import java.util.UUID

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject
import com.melvito.android.domain.DisplayedPlacement
import com.melvito.android.domain.PlacementCatalogue
import com.melvito.android.domain.PlacementCategory
import com.melvito.android.domain.PlacementProduct

/** Placement catalogue and mutation client with durable pending recovery. */
class ApiPlacementRepository(
    private val api: ApiClient,
    private val credentials: SessionStore,
    private val pendingStore: SessionStore
) : PlacementRepository {
    /**
     * Shared by activate, cancel and recover through withExpectedMember, which hands each block
     * the expected member id.
     */
    private val mutation = Mutex()

    /**
     * Reads the signed-in member on each call, so comparing results taken before and after a
     * suspension detects an account switch; a missing session or member id becomes a 401
     * ApiException.
     */
    private fun owner(): String =
        credentials.readSession()?.memberId
            ?: throw ApiException("unauthorized", "Please sign in again.", 401)

    /**
     * The pending store keeps its whole map in the session token; no session yields an empty map,
     * while a malformed token throws JSONException.
     */
    private fun allPending(): JSONObject = pendingStore.readSession()?.token?.let(::JSONObject) ?: JSONObject()

    /**
     * Unlike owner(), a signed-out state yields null here instead of throwing.
     */
    override fun pendingAttempt(): PendingPlacement? = credentials.readSession()?.memberId?.let(::pendingFor)

    /**
     * Locks on pendingStore, the same object that persist and erasePending lock on, so a read
     * never sees half of their read-modify-write cycles; missing required keys throw
     * JSONException.
     */
    private fun pendingFor(id: String): PendingPlacement? = synchronized(pendingStore) {
        allPending().optJSONObject(id)?.let { item ->
            PendingPlacement(
                ownerId = id,
                action = item.getString("action"),
                requestId = item.getString("requestId"),
                quoteId = item.nullableString("quoteId"),
                placementId = item.nullableString("placementId"),
                product = placementProductFromJson(item.getJSONObject("product")),
                onlinePresenceAccepted = item.getBoolean("onlinePresenceAccepted")
            )
        }
    }

    /**
     * Replaces any existing entry for the same owner and rewrites the whole map; null ids are
     * stored as JSON null so the keys are always present.
     */
    private fun persist(attempt: PendingPlacement) = synchronized(pendingStore) {
        val all = allPending()
        all.put(
            attempt.ownerId,
            JSONObject()
                .put("action", attempt.action)
                .put("requestId", attempt.requestId)
                .put("quoteId", attempt.quoteId ?: JSONObject.NULL)
                .put("placementId", attempt.placementId ?: JSONObject.NULL)
                .put("product", placementProductJson(attempt.product))
                .put("onlinePresenceAccepted", attempt.onlinePresenceAccepted)
        )
        pendingStore.writeSession(StoredSession(all.toString()))
    }

    /**
     * Clears the store when the last entry is removed instead of writing an empty object; an
     * absent owner only rewrites the unchanged map.
     */
    override fun erasePending(ownerId: String) = synchronized(pendingStore) {
        val all = allPending()
        all.remove(ownerId)
        if (all.length() == 0) pendingStore.clear() else pendingStore.writeSession(StoredSession(all.toString()))
    }

    /**
     * Both requests start concurrently inside coroutineScope, so a failure in one cancels the
     * other and propagates out.
     */
    override suspend fun snapshot(): PlacementSnapshot = coroutineScope {
        val expected = owner()
        val catalogue = async { api.obj("GET", "placements/catalogue") }
        val history = async { api.obj("GET", "me/placements") }
        val catalog = placementCatalogueFromJson(catalogue.await())
        val historyJson = history.await()
        // Fails when the history response lacks the flag.
        historyJson.getBoolean("enabled")
        // Discards the whole result if the member changed while either request was suspended.
        check(owner() == expected) { "The account changed while loading placements." }
        PlacementSnapshot(
            catalogue = catalog,
            history = historyJson.getJSONArray("items").objects().map(::memberPlacementFromJson),
            pending = pendingAttempt()
        )
    }

    /**
     * An unknown kind throws IllegalArgumentException before any request is made.
     */
    override suspend fun display(kind: String, filters: ProfileFilters?): PlacementDisplay {
        require(kind in placementKinds)
        // No filters means the default discovery filters.
        val filters = filters ?: ProfileFilters()
        // Entries from filters.advanced are added last, so an advanced key such as "province"
        // overrides the base value of the same name.
        val query = mapOf(
            "kind" to kind,
            "q" to filters.query,
            "province" to filters.province,
            "language" to filters.language,
            "goal" to filters.goal,
            "minAge" to filters.minAge.toString(),
            "maxAge" to filters.maxAge.toString()
        ) + filters.advanced
        // Any non-object body, such as an array, is reported as a 502 ApiException.
        val response = api.request("GET", "profiles/placements", query = query) as? JSONObject
            ?: throw ApiException("invalid_response", "The service returned unreadable paid profiles.", 502)
        return placementDisplayFromJson(response, kind)
    }

    /**
     * Posts an empty body, and fails unless the server confirms online is true.
     */
    override suspend fun heartbeat(): String {
        val response = api.obj("POST", "presence", JSONObject())
        require(response.getBoolean("online")) { "Online presence was not confirmed." }
        val expires = response.getString("expiresAt")
        // Parsing only validates the timestamp, throwing on a malformed value; the original string
        // is returned.
        return Instant.parse(expires).let { expires }
    }
    /**
     * Refuses to quote while the current member still has a stored attempt, which forces recovery
     * first.
     */
    override suspend fun quote(productId: String): PlacementQuote {
        check(pendingAttempt() == null) { "Recover your previous placement attempt first." }
        val expected = owner()
        val quote = placementQuoteFromJson(api.obj("POST", "placements/quote", JSONObject().put("productId", productId)))
        // Rejects the quote when the account changed, when the publisher is someone else, or when
        // the product id differs from the one requested.
        check(owner() == expected && quote.publisherId == expected && quote.product.id == productId) {
            "The quote does not match this account or product."
        }
        return quote
    }
    /**
     * Rejects a quote that is expired or unaffordable; for example, 100 available credits against
     * a cost of 120 fails.
     */
    override suspend fun activate(quote: PlacementQuote, onlinePresenceAccepted: Boolean): MemberPlacement =
        mutation.withExpectedMember(credentials) { expected ->
            check(quote.publisherId == expected && Instant.parse(quote.expiresAt).isAfter(Instant.now()) &&
                quote.availableCredits >= quote.costCredits) { "Review a current placement quote with sufficient credits." }
            check(quote.product.kind != "online_spotlight" || onlinePresenceAccepted) {
                "Explicit online presence consent is required."
            }
            val pending = pendingFor(expected)
            // Because && binds tighter than ||, a stored attempt is accepted only when it is an
            // activation of this same quote.
            check(pending == null || pending.action == "activate" && pending.quoteId == quote.quoteId) {
                "Recover your previous placement attempt first."
            }
            // A matching stored attempt is reused with its original requestId and its stored
            // consent flag; a new one is persisted before submit, so an interrupted request leaves
            // it for recover.
            val attempt = pending ?: PendingPlacement(
                ownerId = expected,
                action = "activate",
                requestId = UUID.randomUUID().toString(),
                quoteId = quote.quoteId,
                placementId = null,
                product = quote.product,
                onlinePresenceAccepted = onlinePresenceAccepted
            ).also(::persist)
            submit(attempt)
        }
    /**
     * Any stored attempt blocks cancellation, whatever its action.
     */
    override suspend fun cancel(placement: MemberPlacement): MemberPlacement =
        mutation.withExpectedMember(credentials) { expected ->
            check(pendingFor(expected) == null) { "Recover your previous placement attempt first." }
            val attempt = PendingPlacement(
                ownerId = expected,
                action = "cancel",
                requestId = UUID.randomUUID().toString(),
                quoteId = null,
                placementId = placement.id,
                product = placement.product,
                onlinePresenceAccepted = false
            )
            persist(attempt)
            submit(attempt)
        }

    /**
     * Resubmits the stored attempt exactly as persisted, including its requestId; it throws
     * IllegalStateException when nothing is stored.
     */
    override suspend fun recover(): MemberPlacement = mutation.withExpectedMember(credentials) { expected ->
        val attempt = checkNotNull(pendingFor(expected)) { "No placement attempt needs recovery." }
        submit(attempt)
    }

    private suspend fun submit(attempt: PendingPlacement): MemberPlacement {
        // Guards recovery and direct calls against submitting another member's attempt.
        check(owner() == attempt.ownerId) { "The placement belongs to another account." }
        val body = JSONObject().put("requestId", attempt.requestId)
        try {
            val response = when (attempt.action) {
                "activate" -> api.obj(
                    "POST",
                    "placements",
                    body.put("quoteId", requireNotNull(attempt.quoteId)).put("paidPlacementAccepted", true).apply {
                        // The consent field is sent only when granted and is otherwise omitted,
                        // not sent as false.
                        if (attempt.onlinePresenceAccepted) put("onlinePresenceAccepted", true)
                    },
                    attempt.ownerId
                )
                "cancel" -> api.obj("POST", "placements/${requireNotNull(attempt.placementId)}/cancel", body, attempt.ownerId)
                else -> error("Unsupported pending placement action.")
            }
            val placement = memberPlacementFromJson(response)
            // A mismatch throws IllegalStateException, which the catch below does not handle, so
            // the pending record stays stored for recover.
            check(
                owner() == attempt.ownerId && placement.product == attempt.product &&
                    (attempt.placementId == null || placement.id == attempt.placementId)
            ) { "The returned placement could not be matched to this attempt." }
            // Erased only after the reply has been validated.
            erasePending(attempt.ownerId)
            return placement
        } catch (e: ApiException) {
            // Conflicts that make a stored activation unusable drop it so it is not retried.
            if (credentials.readSession()?.memberId == attempt.ownerId && e.status == 409 &&
                attempt.action == "activate" &&
                e.code in setOf(
                    "placement_active",
                    "placement_quote_expired",
                    "placement_terms_changed",
                    "placement_scope_changed",
                    "credit_recovery_required"
                )
            ) {
                erasePending(attempt.ownerId)
            }
            throw e
        }
    }
}

/**
 * A null input gives a null category; only the two listed fields are accepted.
 */
private fun placementCategoryFromJson(j: JSONObject?): PlacementCategory? = j?.let {
    val field = it.getString("field"); require(field in setOf("province", "relationshipGoal"))
    PlacementCategory(field, it.getString("value"))
}

/**
 * Both flags are required; a missing key throws JSONException and a paid flag of false or a
 * cashable flag of true throws IllegalArgumentException.
 */
private fun requirePlacementLabels(j: JSONObject) {
    require(j.getBoolean("paidPlacement") && !j.getBoolean("cashable")) { "Unsupported placement benefit." }
}

/**
 * Every fixed term must match exactly: unit, refund policy, recoveryFirst and exclusive group,
 * with the kind restricted to placementKinds and the bucket to the four listed.
 */
fun placementProductFromJson(j: JSONObject): PlacementProduct {
    val kind = j.getString("kind"); val bucket = j.getString("fundingBucket"); val field = j.nullableString("categoryField")
    val lease = if (j.isNull("onlineLeaseSeconds")) null else j.getInt("onlineLeaseSeconds")
    require(kind in placementKinds && bucket in setOf("spending", "promotional", "reinvestment_promotional", "bundle_promotional") &&
        j.getString("unit") == "CREDIT" && j.getString("refundPolicy") == "unused_time_floor" &&
        j.getBoolean("recoveryFirst") && j.getString("exclusiveGroup") == "profile_visibility") { "Unsupported placement terms." }
    val currency = j.nullableString("reinvestmentCurrency")
    // An absent key and an explicit null both yield null.
    val test = if (j.has("reinvestmentTest") && !j.isNull("reinvestmentTest")) j.getBoolean("reinvestmentTest") else null
    // Only the reinvestment bucket may, and must, carry a USD or THB currency together with a test
    // flag; every other bucket must carry neither.
    require(if (bucket == "reinvestment_promotional") currency in listOf("USD", "THB") && test != null
    else currency == null && test == null) { "Restricted placement source terms are incomplete." }
    // The duration must lie between 60 and 31,536,000 seconds inclusive, so 59 is rejected.
    require(j.getInt("version") > 0 && j.getLong("credits") > 0L && j.getLong("durationSeconds") in 60L..31_536_000L) {
        "Invalid placement price or duration."
    }
    // A category field is required for category_priority and forbidden for every other kind;
    // likewise the lease must be 45 only for online_spotlight.
    require(if (kind == "category_priority") field in listOf("province", "relationshipGoal") else field == null) { "Invalid placement category." }
    require(if (kind == "online_spotlight") lease == 45 else lease == null) { "Unsupported online lease." }
    return PlacementProduct(
        j.getString("id"), j.getInt("version"), j.getString("name"), kind, j.getLong("credits"),
        j.getLong("durationSeconds"), bucket, field, lease, j.getBoolean("active"), currency, test,
    )
}

/**
 * Writes the fixed terms back as constants so that a persisted product passes
 * placementProductFromJson when pendingFor reloads it; the reinvestment fields are omitted when
 * null.
 */
fun placementProductJson(p: PlacementProduct): JSONObject = JSONObject()
    .put("id", p.id).put("version", p.version).put("name", p.name).put("kind", p.kind)
    .put("credits", p.credits).put("durationSeconds", p.durationSeconds)
    .put("fundingBucket", p.fundingBucket).put("categoryField", p.categoryField ?: JSONObject.NULL)
    .put("onlineLeaseSeconds", p.onlineLeaseSeconds ?: JSONObject.NULL).put("active", p.active)
    .put("unit", "CREDIT").put("refundPolicy", "unused_time_floor").put("recoveryFirst", true)
    .put("exclusiveGroup", "profile_visibility")
    .also { j -> p.reinvestmentCurrency?.let { j.put("reinvestmentCurrency", it) } }
    .also { j -> p.reinvestmentTest?.let { j.put("reinvestmentTest", it) } }

/**
 * The cost must equal the product price, and the category field must match the product's; for
 * example, a product with categoryField "province" and no category object fails, since null is not
 * "province".
 */
fun placementQuoteFromJson(j: JSONObject): PlacementQuote {
    requirePlacementLabels(j)
    val product = placementProductFromJson(j.getJSONObject("product"))
    val category = placementCategoryFromJson(j.optJSONObject("category"))
    require(j.getLong("costCredits") == product.credits &&
        j.getLong("availableCredits") >= 0L && category?.field == product.categoryField) { "Placement quote terms do not match." }
    // Parsed only to validate the format; the raw string is kept in the quote.
    Instant.parse(j.getString("expiresAt"))
    return PlacementQuote(j.getString("quoteId"), j.getString("publisherId"), product, j.getLong("costCredits"),
        j.getLong("availableCredits"), j.getString("expiresAt"), category, j.nullableString("onlineLeaseExpiresAt"))
}

/**
 * The refund must fall within the price and split exactly into credited and recovery parts; for
 * example, 30 refunded requires 20 credited plus 10 recovery, not 20 plus 5.
 */
fun memberPlacementFromJson(j: JSONObject): MemberPlacement {
    requirePlacementLabels(j)
    val product = placementProductFromJson(j.getJSONObject("product")); val status = j.getString("status")
    val refunded = j.getLong("refundedCredits"); val credited = j.getLong("creditedCredits")
    val recovery = j.getLong("recoveryAppliedCredits")
    require(status in setOf("active", "expired", "cancelled", "revoked") && j.getLong("costCredits") == product.credits &&
        refunded in 0..product.credits && credited >= 0L && recovery >= 0L && credited + recovery == refunded) {
        "Invalid placement credit receipt."
    }
    val category = placementCategoryFromJson(j.optJSONObject("category")); require(category?.field == product.categoryField)
    Instant.parse(j.getString("startsAt")); Instant.parse(j.getString("expiresAt"))
    // The cost passed here is the product's price, which the check above has already tied to
    // costCredits.
    return MemberPlacement(j.getString("id"), product, product.credits, j.getString("startsAt"), j.getString("expiresAt"),
        j.nullableString("endedAt"), status, j.nullableString("reason"), refunded, credited, recovery,
        category, j.nullableString("onlineLeaseExpiresAt"))
}

/**
 * A missing current object gives no active placement; any invalid item fails the whole catalogue.
 */
fun placementCatalogueFromJson(j: JSONObject): PlacementCatalogue = PlacementCatalogue(
    j.getBoolean("enabled"), j.getJSONArray("items").objects().map(::placementProductFromJson),
    j.optJSONObject("current")?.let(::memberPlacementFromJson), j.nullableString("message"),
)

/**
 * The whole response is rejected unless the server asserts compatibilityUnaffected, and any single
 * item with a wrong label or kind rejects the entire list.
 */
fun placementDisplayFromJson(j: JSONObject, kind: String): PlacementDisplay {
    require(kind in placementKinds && j.getBoolean("compatibilityUnaffected")) { "Placement ranking could not be verified." }
    Instant.parse(j.getString("evaluatedAt"))
    return PlacementDisplay(j.getBoolean("enabled"), j.getJSONArray("items").objects().map { item ->
        val p = item.getJSONObject("placement")
        require(p.getBoolean("paidPlacement") && p.getString("label") == "paid_placement" && p.getString("kind") == kind) {
            "Unlabelled placement rejected."
        }
        Instant.parse(p.getString("expiresAt"))
        DisplayedPlacement(profileFromJson(item.getJSONObject("profile")), p.getString("id"), kind, p.getString("expiresAt"))
    })
}

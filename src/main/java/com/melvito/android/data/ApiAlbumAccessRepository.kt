/*
 * Implements album private-access operations against a JSON server API: management and status
 * reads, owner settings, owner review, price quotes, and the requester's or buyer's request,
 * activate and cancel actions. Request, activate and cancel run under a mutex. Each first saves a
 * pending action, keyed by member id, in a separate session store and then submits it. Success or
 * a listed 409 conflict erases the saved action; any other failure leaves it for recover() to
 * resubmit with the same request id. Most calls read the signed-in member before and after the
 * network call and check that the response belongs to that member. The top-level parsers reject
 * products whose fixed credit terms or numeric ranges differ from those accepted.
 */
package com.melvito.android.data

import android.os.SystemClock
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.AlbumActionResult
import com.melvito.android.domain.AlbumManagement
import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.AlbumQuote
import com.melvito.android.domain.AlbumSettings
import com.melvito.android.domain.AlbumStatus
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest
import com.melvito.android.domain.PendingAlbumAction
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Mutex
import org.json.JSONObject
import java.time.Instant
import java.util.UUID
import com.melvito.android.domain.PrivateAlbumAccess
import com.melvito.android.domain.serverElapsedDeadline

/**
 * Two session stores are used: credentials supplies the signed-in member id, and pendingStore's
 * token holds one JSON object mapping member ids to their saved actions. elapsed defaults to
 * SystemClock.elapsedRealtime, which is monotonic, so quote and access deadlines are compared on
 * that clock rather than wall time.
 */
class ApiAlbumAccessRepository(
    private val api: ApiClient,
    private val credentials: SessionStore,
    private val pendingStore: SessionStore,
    private val elapsed: () -> Long = SystemClock::elapsedRealtime,
) : AlbumAccessRepository {
    /**
     * Serializes request, activate, cancel and recover through withExpectedMember. Within this
     * instance, the "no pending action" check and the following persist cannot interleave with
     * another of those calls.
     */
    private val lock = Mutex()

    /**
     * Throws a 401 ApiException when signed out. It is called again after network calls, so an
     * account switch during a call is detected by comparing ids.
     */
    private fun member(): String =
        credentials.readSession()?.memberId
            ?: throw ApiException("unauthorized", "Please sign in again.", 401)

    /**
     * The pending store's token is parsed as a JSON object. An absent session yields an empty
     * object, so callers can treat "no store" as "no entries".
     */
    private fun allPending(): JSONObject =
        pendingStore.readSession()?.let { JSONObject(it.token) } ?: JSONObject()

    /**
     * Returns null when signed out, unlike member(), so it can be used while building displays
     * without throwing.
     */
    override fun pendingAttempt(): PendingAlbumAction? =
        credentials.readSession()?.memberId?.let(::pendingFor)

    /**
     * Locks on pendingStore, the same monitor used by persist and erasePending, so the
     * read-modify-write of the shared JSON map is not interleaved. An entry whose
     * paidAccessAccepted flag is false fails the require. persist always writes true.
     */
    private fun pendingFor(memberId: String): PendingAlbumAction? = synchronized(pendingStore) {
        val value = allPending().optJSONObject(memberId) ?: return null
        require(value.getBoolean("paidAccessAccepted"))
        PendingAlbumAction(
            memberId = memberId,
            action = value.getString("action"),
            requestId = value.getString("requestId"),
            ownerId = value.getString("ownerId"),
            product = albumProductFromJson(value.getJSONObject("product")),
            offerVersion = if (value.has("offerVersion") && !value.isNull("offerVersion")) {
                // A JSON null or a missing key both map to a null offer version. activate and
                // cancel actions are persisted with it null.
                value.getInt("offerVersion")
            } else {
                null
            },
            quoteId = value.nullableString("quoteId"),
            grantId = value.nullableString("grantId"),
        )
    }

    /**
     * Replaces any earlier entry for the same member and keeps other members' entries. The whole
     * map is then rewritten as the session token.
     */
    private fun persist(value: PendingAlbumAction) {
        synchronized(pendingStore) {
            val all = allPending()
            all.put(
                value.memberId,
                JSONObject()
                    .put("action", value.action)
                    .put("requestId", value.requestId)
                    .put("ownerId", value.ownerId)
                    .put("product", albumProductJson(value.product))
                    .put("offerVersion", value.offerVersion ?: JSONObject.NULL)
                    .put("quoteId", value.quoteId ?: JSONObject.NULL)
                    .put("grantId", value.grantId ?: JSONObject.NULL)
                    .put("paidAccessAccepted", true),
            )
            pendingStore.writeSession(StoredSession(all.toString()))
        }
    }

    /**
     * When the last entry is removed, the store is cleared instead of holding "{}". allPending
     * then returns a fresh empty object either way.
     */
    override fun erasePending(memberId: String) {
        synchronized(pendingStore) {
            val all = allPending()
            all.remove(memberId)
            if (all.length() == 0) {
                pendingStore.clear()
            } else {
                pendingStore.writeSession(StoredSession(all.toString()))
            }
        }
    }

    /**
     * The four GETs run concurrently inside coroutineScope. If one fails, the others are cancelled
     * and the exception propagates before any record is checked.
     */
    override suspend fun management(): AlbumManagement = coroutineScope {
        val memberId = member()
        val catalogue = async { api.obj("GET", "album-access/catalogue") }
        val settings = async { api.obj("GET", "me/album-access/settings") }
        val requests = async { api.obj("GET", "me/album-access/requests") }
        val grants = async { api.obj("GET", "me/album-access") }
        val catalogueValue = catalogue.await()
        val settingsValue = albumSettingsFromJson(settings.await())
        val requestsValue = requests.await()
        val grantsValue = grants.await()
        // Rejects responses that lack the expected fields.
        Instant.parse(requestsValue.getString("evaluatedAt"))
        Instant.parse(grantsValue.getString("evaluatedAt"))
        grantsValue.getBoolean("enabled")
        // Parsing each item runs the full validators, so one malformed grant or request fails the
        // whole management load.
        val buyerGrants = grantsValue.getJSONArray("items").objects().map(::albumGrantFromJson)
        val queue = requestsValue.getJSONArray("items").objects().map(::paidAlbumRequestFromJson)
        // Request queue items may be ones this member owns or ones they made, so either side
        // matching is accepted. Grants must have this member as viewer. member() is re-read to
        // catch a sign-out or account switch during the four calls.
        check(
            member() == memberId &&
                settingsValue.ownerId == memberId &&
                buyerGrants.all { it.viewerId == memberId } &&
                queue.all { it.ownerId == memberId || it.requesterId == memberId },
        ) { "Only your own private-access records may be displayed." }
        AlbumManagement(
            enabled = catalogueValue.getBoolean("enabled"),
            products = catalogueValue.getJSONArray("items").objects().map(::albumProductFromJson),
            settings = settingsValue,
            requests = queue,
            history = buyerGrants,
            pending = pendingAttempt(),
        )
    }

    /**
     * The elapsed time is captured before the GET, so any deadline derived from the server's
     * evaluatedAt is measured from the earliest point the response could describe.
     */
    override suspend fun status(ownerId: String): AlbumStatus {
        val viewer = member()
        val start = elapsed()
        val value = albumStatusFromJson(api.obj("GET", "profiles/$ownerId/album-access"), start)
        // A missing request or grant passes its clause through the ?: true default. A present one
        // must link this viewer and this owner.
        check(
            member() == viewer &&
                value.ownerId == ownerId &&
                value.offer.ownerId == ownerId &&
                (value.request?.let { it.requesterId == viewer && it.ownerId == ownerId } ?: true) &&
                (value.currentGrant?.let { it.viewerId == viewer && it.ownerId == ownerId } ?: true),
        ) { "The access response does not match this account or album." }
        return value
    }

    override suspend fun settings(
        displayed: AlbumSettings,
        enabled: Boolean,
        selectedProduct: AlbumProduct?,
        paidAccessAccepted: Boolean,
    ): AlbumSettings {
        // Because && binds tighter than ||, disabling always passes this clause, but enabling
        // needs both consent and an active selected product. For example, enabled=true with
        // consent and an inactive product is rejected.
        check(displayed.ownerId == member() && (!enabled || paidAccessAccepted && selectedProduct?.active == true)) {
            "Explicit owner consent and a configured product are required."
        }
        // The owner is re-read here and compared with the response's ownerId after the PATCH. When
        // enabling, the product's version and the consent flag are added to the body.
        val owner = member()
        return albumSettingsFromJson(
            api.obj(
                "PATCH",
                "me/album-access/settings",
                JSONObject()
                    .put("enabled", enabled)
                    .put("productId", selectedProduct?.id ?: JSONObject.NULL)
                    .put("expectedVersion", displayed.version)
                    .also { if (enabled) it.put("paidAccessAccepted", true).put("expectedProductVersion", requireNotNull(selectedProduct).version) },
            ),
        ).also { check(member() == owner && it.ownerId == owner) { "The album owner changed." } }
    }

    /**
     * The lambda's owner parameter is the signed-in requester, not the album owner;
     * displayed.ownerId is the album owner. Requests are refused for the member's own album and
     * when access is already free or owner mode.
     */
    override suspend fun request(
        displayed: AlbumStatus,
        paidAccessAccepted: Boolean,
    ): PaidAlbumRequest = lock.withExpectedMember(credentials) { owner ->
        check(
            paidAccessAccepted &&
                displayed.enabled &&
                displayed.offer.enabled &&
                displayed.ownerId != owner &&
                displayed.access.mode != "free" &&
                displayed.access.mode != "owner",
        ) { "Review the conditional paid offer; existing free access requires no purchase." }
        val product = checkNotNull(displayed.offer.product) { "No configured paid offer is available." }
        // Only one saved action per member is allowed at a time. An earlier one must be finished
        // through recover() before a new request is started.
        check(product.active && pendingFor(owner) == null) { "Recover any earlier access action before starting a request." }
        // A fresh UUID becomes the request id. Because it is persisted before submission,
        // recover() resends the same id if the outcome of this POST is lost.
        val action = PendingAlbumAction(owner, "request", UUID.randomUUID().toString(), displayed.ownerId, product, displayed.offer.version)
        persist(action)
        (submit(action) as AlbumActionResult.Requested).request
    }

    /**
     * Only the owner may decide. Declining or revoking needs no consent flag; approving sends
     * paidAccessAccepted=true.
     */
    override suspend fun review(
        displayed: PaidAlbumRequest,
        decision: String,
        paidAccessAccepted: Boolean,
    ): PaidAlbumRequest {
        val owner = member()
        check(
            displayed.ownerId == owner &&
                decision in setOf("approved", "declined", "revoked") &&
                (decision != "approved" || paidAccessAccepted),
        ) { "Only the owner can explicitly decide the displayed request." }
        val decided = paidAlbumRequestFromJson(api.obj(
            "POST",
            "album-access/requests/${displayed.id}/review",
            JSONObject().put("decision", decision).put("expectedVersion", displayed.version)
                .also { if (decision == "approved") it.put("paidAccessAccepted", true) },
        ))
        // The decided request must keep the same id and an equal product, so a response about a
        // different request or changed terms is rejected.
        check(member() == owner && decided.ownerId == owner && decided.id == displayed.id && decided.product == displayed.product) {
            "The owner decision response does not match this request."
        }
        return decided
    }

    /**
     * Requires an approved request made by this member that has no grant yet, and no saved action
     * pending.
     */
    override suspend fun quote(displayed: PaidAlbumRequest): AlbumQuote {
        check(displayed.requesterId == member() && displayed.status == "approved" && displayed.grantId == null && pendingAttempt() == null) {
            "A current unfulfilled owner approval is required before reviewing a price."
        }
        val requester = member()
        val start = elapsed()
        val value = albumQuoteFromJson(
            api.obj("POST", "album-access/quote", JSONObject().put("agreementId", displayed.id)),
            start,
        )
        // The quote must tie back to the same agreement, owner and product as the displayed
        // approval, and name this member as viewer.
        check(
            member() == requester &&
                value.viewerId == requester &&
                value.agreementId == displayed.id &&
                value.ownerId == displayed.ownerId &&
                value.product == displayed.product,
        ) { "The quote does not match the approved agreement." }
        return value
    }

    /**
     * The deadline is compared on the elapsed clock. For example, with deadlineElapsedMs=50_000,
     * elapsed 49_999 passes and 50_000 fails. Available credits equal to the cost, such as 10 and
     * 10, are accepted.
     */
    override suspend fun activate(quote: AlbumQuote, paidAccessAccepted: Boolean): PaidAlbumGrant =
        lock.withExpectedMember(credentials) { buyer ->
            check(paidAccessAccepted && quote.viewerId == buyer && elapsed() < quote.deadlineElapsedMs && quote.availableCredits >= quote.costCredits) {
                "Explicitly approve a current affordable quote before purchasing access."
            }
            check(pendingFor(buyer) == null) { "Recover your earlier access attempt first." }
            // Only the quote id is carried. submit requires it for the activate path, and the
            // offer and grant ids stay null.
            val action = PendingAlbumAction(buyer, "activate", UUID.randomUUID().toString(), quote.ownerId, quote.product, quoteId = quote.quoteId)
            persist(action)
            (submit(action) as AlbumActionResult.Granted).grant
        }

    override suspend fun cancel(grant: PaidAlbumGrant): PaidAlbumGrant = lock.withExpectedMember(credentials) { buyer ->
        check(grant.viewerId == buyer && pendingFor(buyer) == null) { "Only the buyer can cancel, after recovering any earlier action." }
        // The grant id is stored so that submit can build the cancel path and later check that the
        // returned grant is the same one.
        val action = PendingAlbumAction(buyer, "cancel", UUID.randomUUID().toString(), grant.ownerId, grant.product, grantId = grant.id)
        persist(action)
        (submit(action) as AlbumActionResult.Granted).grant
    }

    /**
     * Resubmits the saved action unchanged, including its original request id. Throws when nothing
     * is saved for the signed-in member.
     */
    override suspend fun recover(): AlbumActionResult = lock.withExpectedMember(credentials) { memberId ->
        submit(checkNotNull(pendingFor(memberId)) { "No private-access action needs recovery." })
    }

    /**
     * Builds the body by action type. Request sends the offer and product versions, activate sends
     * the quote id, and cancel sends only the request id with the grant id in the path. An unknown
     * action type throws before any network call, leaving the saved entry in place.
     */
    private suspend fun submit(action: PendingAlbumAction): AlbumActionResult {
        check(member() == action.memberId) { "This access action belongs to another account." }
        val body = JSONObject().put("requestId", action.requestId)
        val path = when (action.action) {
            "request" -> "profiles/${action.ownerId}/album-access/requests".also {
                body.put("offerVersion", requireNotNull(action.offerVersion)).put("productVersion", action.product.version).put("paidAccessAccepted", true)
            }
            "activate" -> "album-access".also { body.put("quoteId", requireNotNull(action.quoteId)).put("paidAccessAccepted", true) }
            "cancel" -> "album-access/${requireNotNull(action.grantId)}/cancel"
            else -> error("Unsupported stored access action.")
        }
        return try {
            val data = api.obj("POST", path, body, action.memberId)
            // The action type decides which parser and which consistency check apply. Activate and
            // cancel both return a grant.
            val result = if (action.action == "request") {
                val request = paidAlbumRequestFromJson(data)
                // If offerVersion is null, the let yields null, null == true is false, and the
                // check fails.
                check(
                    request.requesterId == action.memberId &&
                        request.ownerId == action.ownerId &&
                        request.product == action.product &&
                        action.offerVersion?.let { request.offerVersion == it } == true,
                ) { "The request response differs from the displayed terms." }
                AlbumActionResult.Requested(request)
            } else {
                val grant = albumGrantFromJson(data)
                // A null quoteId or grantId skips that comparison. Activate actions have no
                // grantId and cancel actions have no quoteId.
                check(
                    grant.viewerId == action.memberId &&
                        grant.ownerId == action.ownerId &&
                        grant.product == action.product &&
                        (action.quoteId == null || grant.quoteId == action.quoteId) &&
                        (action.grantId == null || grant.id == action.grantId),
                ) { "The grant response differs from this action." }
                AlbumActionResult.Granted(grant)
            }
            // If the account changed, the saved action is kept and this throws, so the new
            // member's store entry is never touched and the original member can recover later.
            check(member() == action.memberId) { "The account changed while confirming access." }
            erasePending(action.memberId)
            result
        } catch (error: ApiException) {
            // Only these 409 codes end the saved action. Cancel has none, so a failed cancel
            // always stays recoverable. Failed checks or parse errors are not ApiException, are
            // not caught here, and also leave the entry saved.
            val definitive = when (action.action) {
                "activate" -> setOf(
                    "album_quote_expired",
                    "album_request_closed",
                    "album_terms_changed",
                    "credit_recovery_required",
                )
                "request" -> setOf(
                    "album_terms_changed",
                    "album_access_active",
                    "free_album_request_exists",
                    "album_request_exists",
                    "album_request_closed",
                )
                else -> emptySet()
            }
            // The entry is erased only when the same member is still signed in. The error is
            // rethrown in every case.
            if (credentials.readSession()?.memberId == action.memberId &&
                error.status == 409 &&
                error.code in definitive
            ) {
                erasePending(action.memberId)
            }
            throw error
        }
    }
}

/**
 * Every product parse enforces these fixed term values, so any other unit, bucket, refund policy
 * or owner benefit is rejected.
 */
fun albumProductFromJson(j: JSONObject): AlbumProduct {
    // Only non-cashable credit terms with the unused-time refund floor are accepted.
    require(j.getString("unit") == "CREDIT" && j.getString("fundingBucket") in setOf("spending", "promotional") && j.getString("refundPolicy") == "unused_time_floor" && j.getBoolean("recoveryFirst") && j.getString("ownerBenefit") == "none") { "Unsupported private-access terms." }
    // Products need version ≥ 1, credits in 1..1_000_000, and durationSeconds and
    // requestValiditySeconds inside the given second ranges. For example, credits of 0 fail.
    require(j.getInt("version") > 0 && j.getLong("credits") in 1L..1_000_000L && j.getLong("durationSeconds") in 60L..31_536_000L && j.getLong("requestValiditySeconds") in 60L..2_592_000L) { "Invalid private-access terms." }
    return AlbumProduct(j.getString("id"), j.getInt("version"), j.getString("name"), j.getLong("credits"), j.getLong("durationSeconds"), j.getLong("requestValiditySeconds"), j.getString("fundingBucket"), j.getBoolean("active"))
}

/**
 * The fixed term fields are written back with the values albumProductFromJson demands, so a
 * product persisted by persist parses again in pendingFor.
 */
fun albumProductJson(p: AlbumProduct): JSONObject = JSONObject()
    .put("id", p.id)
    .put("version", p.version)
    .put("name", p.name)
    .put("credits", p.credits)
    .put("durationSeconds", p.durationSeconds)
    .put("requestValiditySeconds", p.requestValiditySeconds)
    .put("fundingBucket", p.fundingBucket)
    .put("active", p.active)
    .put("unit", "CREDIT")
    .put("refundPolicy", "unused_time_floor")
    .put("recoveryFirst", true)
    .put("ownerBenefit", "none")

/**
 * Settings allow version 0, unlike products. A missing or non-object product becomes null.
 */
fun albumSettingsFromJson(j: JSONObject): AlbumSettings = AlbumSettings(j.getString("ownerId"), j.getInt("version").also { require(it >= 0) }, j.getBoolean("enabled"), j.optJSONObject("product")?.let { albumProductFromJson(it) })

/**
 * Locked access can never be eligible, and eligible paid access must carry expiresAt. A deadline
 * is computed only when an expiry is present.
 */
fun privateAccessFromJson(j: JSONObject, requestStartedAtMs: Long): PrivateAlbumAccess {
    val mode = j.getString("mode")
    require(mode in setOf("owner", "free", "paid", "locked"))
    val eligible = j.getBoolean("eligible"); require(!(mode == "locked" && eligible))
    val expires = j.nullableString("expiresAt"); val evaluated = j.getString("evaluatedAt"); Instant.parse(evaluated); require(mode != "paid" || !eligible || expires != null)
    return PrivateAlbumAccess(mode, eligible, expires, evaluated, requestStartedAtMs, expires?.let { serverElapsedDeadline(evaluated, it, requestStartedAtMs) })
}

/**
 * Status must be one of six known values, and both version and offerVersion must be ≥ 1. The
 * timestamps are only validated; they are kept as strings.
 */
fun paidAlbumRequestFromJson(j: JSONObject): PaidAlbumRequest {
    require(j.getString("status") in setOf("pending", "approved", "declined", "revoked", "expired", "fulfilled") && j.getInt("version") >= 1 && j.getInt("offerVersion") >= 1)
    Instant.parse(j.getString("createdAt")); Instant.parse(j.getString("expiresAt")); return PaidAlbumRequest(j.getString("id"), j.getString("albumRequestId"), j.getString("ownerId"), j.getString("requesterId"), j.getString("ownerName"), j.getString("requesterName"), j.getInt("version"), j.getInt("offerVersion"), albumProductFromJson(j.getJSONObject("product")), j.getString("status"), j.getString("createdAt"), j.getString("expiresAt"), j.nullableString("grantId"))
}

/**
 * Grants must be non-cashable with zero owner earnings. Their cost must equal the product's
 * credits, and the refund cannot exceed them. The stored cost is product.credits.
 */
fun albumGrantFromJson(j: JSONObject): PaidAlbumGrant {
    require(!j.getBoolean("cashable") && j.getLong("ownerEarningsCredits") == 0L && j.getString("status") in setOf("active","expired","cancelled","revoked")) { "Unsupported private-access settlement." }; val product = albumProductFromJson(j.getJSONObject("product")); val refund = creditReturnFromJson(j); require(j.getLong("costCredits") == product.credits && refund.refundedCredits <= product.credits); Instant.parse(j.getString("startsAt")); Instant.parse(j.getString("expiresAt"))
    return PaidAlbumGrant(j.getString("id"), j.getString("agreementId"), j.getString("quoteId"), j.getString("ownerId"), j.getString("viewerId"), product, product.credits, j.getString("startsAt"), j.getString("expiresAt"), j.nullableString("endedAt"), j.getString("status"), j.nullableString("reason"), refund, j.optBoolean("refundPending", false))
}

/**
 * The offer is parsed as album settings, and the access block receives the request start time for
 * its deadline.
 */
fun albumStatusFromJson(j: JSONObject, requestStartedAtMs: Long): AlbumStatus { Instant.parse(j.getString("evaluatedAt")); return AlbumStatus(j.getBoolean("enabled"), j.getString("ownerId"), albumSettingsFromJson(j.getJSONObject("offer")), j.optJSONObject("request")?.let { paidAlbumRequestFromJson(it) }, j.optJSONObject("currentGrant")?.let { albumGrantFromJson(it) }, privateAccessFromJson(j.getJSONObject("access"), requestStartedAtMs), j.getString("evaluatedAt")) }

/**
 * The quote's cost must equal the product's credits, and its available credits cannot be negative.
 * Its deadline is derived from evaluatedAt, expiresAt and the request start time.
 */
fun albumQuoteFromJson(j: JSONObject, requestStartedAtMs: Long): AlbumQuote {
    require(!j.getBoolean("cashable") && j.getLong("ownerEarningsCredits") == 0L); val product = albumProductFromJson(j.getJSONObject("product")); require(j.getLong("costCredits") == product.credits && j.getLong("availableCredits") >= 0L); val evaluated = j.getString("evaluatedAt"); val expires = j.getString("expiresAt")
    return AlbumQuote(j.getString("quoteId"), j.getString("agreementId"), j.getString("ownerId"), j.getString("viewerId"), product, product.credits, j.getLong("availableCredits"), expires, evaluated, serverElapsedDeadline(evaluated, expires, requestStartedAtMs))
}

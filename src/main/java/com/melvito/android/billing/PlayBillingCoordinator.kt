/*
 * Connects Google Play Billing to a backend repository and publishes store offers, entitlements,
 * progress and messages through a StateFlow. Public actions run inside execute on a main-thread
 * supervisor scope, which sets the working flag and turns exceptions into user messages. Purchases
 * from the billing listener or from owned-purchase queries go through process, which records each
 * receipt in receipts, schedules a background worker and verifies the receipt with the repository
 * under a mutex. The session member is read again after each suspending call, so results that
 * arrive after a member switch are dropped. clear cancels running work and resets the client,
 * configuration and state.
 */
package com.melvito.android.billing

import android.app.Activity
import android.content.Context
import androidx.annotation.StringRes
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.melvito.android.R
import com.melvito.android.data.ApiException
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.GoogleBillingConfiguration
import com.melvito.android.domain.GoogleBillingRepository
import com.melvito.android.domain.StoreProductConfiguration
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PlayBillingCoordinator(
    private val context: Context,
    private val repository: GoogleBillingRepository,
    private val credentials: CredentialStore,
) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * state updates and billing client calls on the main thread without redispatching when already
     * there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    internal val _state = MutableStateFlow(PlayBillingState())
    val state: StateFlow<PlayBillingState> = _state.asStateFlow()
    /**
     * Receipts stay here until verification reports them verified and either acknowledged or
     * consumed, so recoverPending can retry them later.
     */
    internal val receipts = PurchaseRecoveryStore(context)
    private var client: BillingClient? = null
    private var configuration: GoogleBillingConfiguration? = null
    /**
     * Member whose configuration load last stored; process ignores purchases when the current
     * session member differs from it.
     */
    internal var ownerId: String? = null
    /**
     * Serializes verify so that receipts reach the repository one at a time.
     */
    private val verifyLock = Mutex()
    /**
     * Ensures only one coroutine builds or connects the billing client at a time.
     */
    private val connectionLock = Mutex()

    internal fun localized(@StringRes id: Int) = context.getString(id)

    /**
     * Any response code other than OK becomes a store_unavailable exception; used for the result
     * of launchBillingFlow.
     */
    private fun ok(result: BillingResult) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK) throw IllegalStateException(localized(R.string.store_unavailable))
    }

    /**
     * CancellationException is rethrown so cancellation from clear ends the job without showing a
     * message. An ApiException's message is shown as it is, even when null. The finally block
     * resets working on success, failure and cancellation.
     */
    private fun execute(action: suspend () -> Unit): Job = scope.launch {
        _state.update { it.copy(working = true, message = null) }
        try { action() }
        catch (cause: CancellationException) { throw cause }
        catch (cause: ApiException) { _state.update { it.copy(message = cause.message) } }
        catch (cause: Exception) { _state.update { it.copy(message = cause.message ?: localized(R.string.store_unavailable)) } }
        finally { _state.update { it.copy(working = false) } }
    }

    /**
     * The member id is read before and after the repository call. If member A is signed in when
     * the call starts and member B when it returns, this throws store_original_account and keeps
     * nothing, so configuration never belongs to another member.
     */
    private suspend fun load(): GoogleBillingConfiguration {
        val owner = credentials.readSession()?.memberId
        val next = repository.configuration()
        if (owner != credentials.readSession()?.memberId) throw IllegalStateException(localized(R.string.store_original_account))
        configuration = next
        ownerId = owner
        _state.update { it.copy(enabled = next.enabled) }
        return next
    }

    /**
     * Reuses a ready client. Otherwise it reuses the existing unready client or builds one, then
     * waits up to 20 seconds for setup. A timeout or failed setup throws, but the built client
     * stays in client for the next attempt.
     */
    private suspend fun ready(): BillingClient = connectionLock.withLock {
        if (!_state.value.enabled) throw IllegalStateException(localized(R.string.store_disabled))
        val current = client
        if (current?.isReady == true) return@withLock current
        val connection = current ?: BillingClient.newBuilder(context)
            .setListener { result, purchases ->
                if (result.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
                    // Each successful purchase update is handled in its own execute job because
                    // the listener is not a coroutine.
                    execute { process(purchases) }
                } else if (result.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // An already-owned item is handled by restoring owned purchases instead of
                    // reporting an error.
                    restore()
                } else {
                    // Any other result ends the working state. USER_CANCELED maps to store_closed
                    // and everything else to store_unavailable.
                    _state.update { it.copy(working = false, message = localized(if (result.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) R.string.store_closed else R.string.store_unavailable)) }
                }
            }
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().enablePrepaidPlans().build())
            .enableAutoServiceReconnection()
            .build().also { client = it }
        // Wait for the billing service connection before handing out the client.
        withTimeout(20_000) {
            // isActive guards against callbacks that arrive after the timeout cancelled the wait
            // or after it was already resumed.
            suspendCancellableCoroutine<Unit> { continuation ->
                connection.startConnection(object : BillingClientStateListener {
                    override fun onBillingSetupFinished(result: BillingResult) {
                        if (!continuation.isActive) return
                        if (result.responseCode == BillingClient.BillingResponseCode.OK) continuation.resume(Unit)
                        else continuation.resumeWithException(IllegalStateException(localized(R.string.store_unavailable)))
                    }

                    // A disconnect before setup finishes fails the wait. A later disconnect is
                    // ignored here because the continuation is no longer active.
                    override fun onBillingServiceDisconnected() {
                        if (continuation.isActive) continuation.resumeWithException(IllegalStateException(localized(R.string.store_unavailable)))
                    }
                })
            }
        }
        connection
    }

    /**
     * An empty list returns without connecting. Otherwise every item is requested in one query
     * with a 20-second timeout.
     */
    private suspend fun products(items: List<StoreProductConfiguration>): List<ProductDetails> {
        if (items.isEmpty()) return emptyList()
        val connection = ready()
        val request = QueryProductDetailsParams.newBuilder().setProductList(items.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.productId).setProductType(it.productType).build()
        }).build()
        return withTimeout(20_000) {
            suspendCancellableCoroutine<List<ProductDetails>> { result ->
                connection.queryProductDetailsAsync(request) { value, details ->
                    if (value.responseCode == BillingClient.BillingResponseCode.OK) result.resume(details.productDetailsList)
                    else result.resumeWithException(IllegalStateException(localized(R.string.store_unavailable)))
                }
            }
        }
    }

    /**
     * For "P3M" the regex gives amount 3 and unit M, so the text comes from billing_months with
     * quantity 3. A value that does not match as a whole, such as "P1Y2M", is returned unchanged.
     */
    private fun period(value: String): String {
        val match = PERIOD.matchEntire(value) ?: return value
        val amount = match.groupValues[1].toInt()
        val unit = when (match.groupValues[2]) {
            "D" -> R.plurals.billing_days
            "W" -> R.plurals.billing_weeks
            "M" -> R.plurals.billing_months
            else -> R.plurals.billing_years
        }
        return context.resources.getQuantityString(unit, amount, amount)
    }

    /**
     * Returns null when no offer fits. For a subscription, the base plan id must be non-blank. A
     * null offerId selects the offer with no offer id on that base plan, and any phase not priced
     * in USD rejects the offer. The phases are joined with an arrow as "formattedPrice / period",
     * and an infinitely recurring phase gets the renews suffix. A one-time product follows the
     * same offerId rule and also needs a USD price and a non-blank token.
     */
    private fun resolve(item: StoreProductConfiguration, detail: ProductDetails): ResolvedOffer? {
        if (item.productType == BillingClient.ProductType.SUBS) {
            val base = item.basePlanId?.takeIf { it.isNotBlank() } ?: return null
            val offer = detail.subscriptionOfferDetails?.firstOrNull { it.basePlanId == base && if (item.offerId == null) it.offerId.isNullOrBlank() else it.offerId == item.offerId } ?: return null
            val phases = offer.pricingPhases.pricingPhaseList
            if (phases.any { it.priceCurrencyCode != "USD" }) return null
            val price = phases.joinToString(" → ") { phase -> "${phase.formattedPrice} / ${period(phase.billingPeriod)}" + if (phase.recurrenceMode == ProductDetails.RecurrenceMode.INFINITE_RECURRING) " · ${localized(R.string.store_renews)}" else "" }
            return ResolvedOffer(detail, offer.offerToken, StoreOfferUi(item.id, detail.name, detail.description, price, true))
        }
        val offer = detail.oneTimePurchaseOfferDetailsList?.firstOrNull { if (item.offerId == null) it.offerId.isNullOrBlank() else it.offerId == item.offerId } ?: return null
        if (offer.priceCurrencyCode != "USD") return null
        val token = offer.offerToken?.takeIf { it.isNotBlank() } ?: return null
        return ResolvedOffer(detail, token, StoreOfferUi(item.id, detail.name, detail.description, offer.formattedPrice, false))
    }

    /**
     * Entitlements are loaded before the enabled check, so history shows even when the store is
     * disabled. Pending receipts are retried before products are queried. The product list keeps
     * configuration order and drops items without details or a resolvable offer. Owned purchases
     * are restored last.
     */
    fun refresh(): Job = execute {
        val config = load()
        entitlements()
        if (!_state.value.enabled) {
            _state.update { it.copy(products = emptyList(), message = localized(R.string.store_disabled)) }
            return@execute
        }
        recoverPending()
        val details = products(config.products)
        _state.update { it.copy(products = config.products.mapNotNull { item -> details.firstOrNull { product -> product.productId == item.productId }?.let { detail -> resolve(item, detail) }?.display }) }
        restoreOwned()
    }

    fun purchase(activity: Activity, id: String): Job = execute {
        val config = load()
        if (!_state.value.enabled) throw IllegalStateException(localized(R.string.store_disabled))
        val item = config.products.firstOrNull { it.id == id } ?: throw IllegalStateException(localized(R.string.store_product_unavailable))
        val detail = products(listOf(item)).firstOrNull()?.let { resolve(item, it) } ?: throw IllegalStateException(localized(R.string.store_product_unavailable))
        val offer = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(detail.details).setOfferToken(detail.offerToken).build()
        val request = BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(offer)).setObfuscatedAccountId(config.obfuscatedAccountId).build()
        ok(ready().launchBillingFlow(activity, request))
    }

    /**
     * Entitlements are fetched last so the history reflects any receipts verified just before.
     */
    fun restore(): Job = execute {
        load()
        if (!_state.value.enabled) throw IllegalStateException(localized(R.string.store_disabled))
        recoverPending()
        restoreOwned()
        entitlements()
    }

    /**
     * Queries owned purchases once per distinct configured product type and processes each list
     * before the next query. No configuration means nothing is queried.
     */
    private suspend fun restoreOwned() {
        val connection = ready()
        val types = configuration?.products?.map { it.productType }?.distinct().orEmpty()
        for (type in types) {
            val purchases = withTimeout(20_000) {
                suspendCancellableCoroutine<List<Purchase>> { result ->
                    connection.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(type).build()) { value, list ->
                        if (value.responseCode == BillingClient.BillingResponseCode.OK) result.resume(list)
                        else result.resumeWithException(IllegalStateException(localized(R.string.store_unavailable)))
                    }
                }
            }
            process(purchases)
        }
    }

    /**
     * Returns silently when there is no configuration or session, the member differs from ownerId,
     * or the store is disabled. The receipt is stored and the worker scheduled before verify, so a
     * verification that throws leaves the receipt for a later retry. Product ids missing from the
     * configuration are skipped.
     */
    internal suspend fun process(purchases: List<Purchase>) {
        val config = configuration ?: return
        val owner = credentials.readSession()?.memberId ?: return
        if (owner != ownerId || !_state.value.enabled) return
        purchases.forEach { purchase ->
            if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED && purchase.purchaseState != Purchase.PurchaseState.PENDING) return@forEach
            if (purchase.accountIdentifiers?.obfuscatedAccountId != config.obfuscatedAccountId) {
                _state.update { it.copy(message = localized(R.string.store_original_account)) }
                return@forEach
            }
            purchase.products.forEach { productId ->
                val item = config.products.firstOrNull { it.productId == productId } ?: return@forEach
                val receipt = PendingStoreReceipt(owner, purchase.purchaseToken, productId, item.productType)
                withContext(Dispatchers.IO) { receipts.add(receipt) }
                schedule()
                verify(receipt)
            }
        }
    }

    /**
     * The receipt is removed only when the member still matches. The message is store_verified
     * when the status is "verified" and the purchase is acknowledged or consumed,
     * store_confirmation_pending when it is "verified" otherwise, store_pending for "pending", and
     * store_rejected for any other status. A repository exception propagates to the caller.
     */
    private suspend fun verify(receipt: PendingStoreReceipt) {
        verifyLock.withLock {
            if (credentials.readSession()?.memberId != receipt.ownerId) return
            val verification = repository.verify(receipt.purchaseToken, receipt.productId, receipt.productType, receipt.ownerId)
            if (verification.status == "verified" && (verification.acknowledged || verification.consumed)) withContext(Dispatchers.IO) {
                val current = credentials.readSession()?.memberId == receipt.ownerId
                if (current) receipts.remove(receipt.purchaseToken)
            }
            if (credentials.readSession()?.memberId == receipt.ownerId) _state.update { it.copy(message = localized(when (verification.status) { "verified" -> if (verification.acknowledged || verification.consumed) R.string.store_verified else R.string.store_confirmation_pending; "pending" -> R.string.store_pending; else -> R.string.store_rejected })) }
        }
    }

    /**
     * Verifies each stored receipt of the signed-in member, one at a time under verifyLock, and
     * reports whether any is still pending afterwards. Nobody signed in means nothing to recover.
     */
    suspend fun recoverPending(): Boolean {
        val owner = credentials.readSession()?.memberId ?: return false
        // An exception from one verification stops the loop, and the remaining receipts stay
        // stored.
        withContext(Dispatchers.IO) { pendingReceipts(owner) }.forEach { verify(it) }
        return withContext(Dispatchers.IO) { hasPendingReceipts(owner) }
    }

    /**
     * The history is dropped if the session member changed while it was loading.
     */
    internal suspend fun entitlements() {
        val owner = credentials.readSession()?.memberId
        val history = repository.history()
        if (owner == credentials.readSession()?.memberId) _state.update { it.copy(entitlements = history) }
    }

    /**
     * A unique name with KEEP means a worker that is already queued is not replaced. The worker
     * needs a network connection and retries with exponential backoff starting at 30 seconds.
     */
    private fun schedule() {
        WorkManager.getInstance(context).enqueueUniqueWork("ttm-purchase-verification", ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<PurchaseVerificationWorker>().setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build())
    }

    suspend fun erasePending(owner: String) {
        withContext(Dispatchers.IO) { receipts.removeOwner(owner) }
    }

    /**
     * cancelChildren leaves the supervisor scope usable for later calls. Setting client to null
     * makes the next ready build a new connection.
     */
    fun clear() {
        scope.coroutineContext.cancelChildren()
        client?.endConnection()
        client = null
        ownerId = null
        configuration = null
        _state.value = PlayBillingState()
    }

    /**
     * Matches a single-unit period such as "P1W". Combined periods fall through to the raw string.
     */
    companion object { private val PERIOD = Regex("P(\\d+)([DWMY])") }
}

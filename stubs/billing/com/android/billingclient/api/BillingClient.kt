// Stand-in for Play Billing, used because the Play Store billing service can't run here (Robolectric); only what the app calls.
package com.android.billingclient.api

import android.app.Activity
import android.content.Context

/**
 * A store with nothing for sale: it connects, lists no products, owns no purchases, and a purchase flow ends
 * without a purchase. Only test code makes a purchase arrive, by handing it to [purchasesUpdatedListener].
 */
class BillingClient private constructor(
    /** The listener the app registered for purchase updates. */
    val purchasesUpdatedListener: PurchasesUpdatedListener,
) {
    @Volatile private var connected = false

    val isReady: Boolean get() = connected

    fun startConnection(listener: BillingClientStateListener) {
        connected = true
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""))
    }

    fun endConnection() {
        connected = false
    }

    /** Every product asked for is unknown to this store. */
    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val answer = if (!connected) disconnected() else result(
            BillingResponseCode.ITEM_UNAVAILABLE,
            "No product details found for " + params.productList.joinToString { it.productId },
        )
        listener.onProductDetailsResponse(answer, QueryProductDetailsResult(emptyList()))
    }

    /** This store has sold nothing, so no purchase of [QueryPurchasesParams.productType] is owned. */
    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        listener.onQueryPurchasesResponse(if (connected) result(BillingResponseCode.OK, "") else disconnected(), emptyList())
    }

    /** The flow ends at once: the products asked for are not sold here. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        if (!connected) return disconnected()
        val products = params.productDetailsParamsList.joinToString { it.productDetails.productId }
        return result(BillingResponseCode.ITEM_UNAVAILABLE, "Not sold in this store: $products")
    }

    private fun disconnected() = result(BillingResponseCode.SERVICE_DISCONNECTED, "Call startConnection first.")

    private fun result(code: Int, message: String) =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        private var pending: PendingPurchasesParams? = null

        fun setListener(listener: PurchasesUpdatedListener): Builder = apply { this.listener = listener }

        fun enablePendingPurchases(params: PendingPurchasesParams): Builder = apply { pending = params }

        /** The stand-in's connection only ends when asked to, so there is nothing to reconnect. */
        fun enableAutoServiceReconnection(): Builder = this

        fun build(): BillingClient {
            val registered = requireNotNull(listener) { "Please provide a valid listener for purchases updates." }
            require(pending?.oneTimeProducts == true) { "Pending purchases for one-time products must be supported." }
            return BillingClient(registered)
        }
    }

    object BillingResponseCode {
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val ITEM_UNAVAILABLE = 4
        const val ITEM_ALREADY_OWNED = 7
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    companion object {
        @JvmStatic
        fun newBuilder(context: Context): Builder = Builder()
    }
}

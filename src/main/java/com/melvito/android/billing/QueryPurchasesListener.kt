/*
 * Passes a purchase query's callback result to a waiting coroutine. The response resumes the
 * continuation with the purchases on OK, or with a localized store-unavailable exception
 * otherwise; the coordinator only supplies that text.
 */
package com.melvito.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.melvito.android.R
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class QueryPurchasesListener(
    private val continuation: CancellableContinuation<List<Purchase>>,
    private val coordinator: PlayBillingCoordinator,
) : PurchasesResponseListener {
    override fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>) {
        // Late responses after cancellation or an earlier resume are ignored, so the continuation
        // is never resumed twice.
        if (!continuation.isActive) return
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            continuation.resume(purchases)
        } else {
            continuation.resumeWithException(IllegalStateException(coordinator.localized(R.string.store_unavailable)))
        }
    }
}

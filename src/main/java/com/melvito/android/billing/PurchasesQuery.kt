package com.melvito.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until QueryPurchasesListener resumes it. No cancellation handler is set, so the Play query
 * keeps running after cancellation.
 */
internal suspend fun BillingClient.queryPurchases(
    type: String,
    coordinator: PlayBillingCoordinator
): List<Purchase> = suspendCancellableCoroutine { continuation ->
    queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(type).build(),
        QueryPurchasesListener(continuation, coordinator)
    )
}

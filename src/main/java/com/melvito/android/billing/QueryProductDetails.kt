/*
 * Turns the callback-based product details query into a suspending call. The coroutine waits for
 * the billing client's answer, then returns the details list on OK or throws a localized
 * store-unavailable error for any other response code.
 */
package com.melvito.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.melvito.android.R
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun PlayBillingCoordinator.queryProductDetails(
    client: BillingClient,
    params: QueryProductDetailsParams,
): List<ProductDetails> =
    suspendCancellableCoroutine { continuation ->
        client.queryProductDetailsAsync(params) { result, details ->
            if (!continuation.isActive) return@queryProductDetailsAsync
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // The list is returned as the library delivers it, with no filtering or sorting.
                continuation.resume(details.productDetailsList)
            } else {
                continuation.resumeWithException(IllegalStateException(localized(R.string.store_unavailable)))
            }
        }
    }

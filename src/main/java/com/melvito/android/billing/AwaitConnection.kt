/*
 * Suspends until the billing client finishes setup: an OK response resumes normally, and any other
 * code fails with a localized store-unavailable error. A later disconnect only writes that same
 * message into the coordinator's state, and only while an owner is bound.
 */
package com.melvito.android.billing

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.melvito.android.R
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal suspend fun PlayBillingCoordinator.awaitConnection(client: BillingClient) {
    suspendCancellableCoroutine<Unit> { continuation ->
        client.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Callbacks that arrive after the waiting coroutine was cancelled or already
                // resumed are dropped, so it is never resumed twice.
                if (!continuation.isActive) return
                if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                    continuation.resume(Unit)
                } else {
                    continuation.resumeWithException(IllegalStateException(localized(R.string.store_unavailable)))
                }
            }

            override fun onBillingServiceDisconnected() {
                // A disconnect is only surfaced while an owner is bound.
                if (ownerId == null) return
                // This path never touches the continuation, so a disconnect does not end the
                // await; only the message field of the state changes.
                _state.update { it.copy(message = localized(R.string.store_unavailable)) }
            }
        })
    }
}

package com.melvito.android.billing

import com.android.billingclient.api.Purchase

/**
 * History is refreshed only after process returns; if it throws, the refresh is skipped.
 */
internal suspend fun PlayBillingCoordinator.processAndRefresh(purchases: List<Purchase>) {
    process(purchases)
    entitlements()
}

/*
 * Passes through the receipt store's pending list for the given owner.
 */
package com.melvito.android.billing

internal fun PlayBillingCoordinator.pendingReceipts(owner: String): List<PendingStoreReceipt> =
    receipts.pending(owner)

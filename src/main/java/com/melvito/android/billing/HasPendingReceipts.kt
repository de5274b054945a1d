/*
 * Reports whether the receipt store lists any pending receipts for owner.
 */
package com.melvito.android.billing

internal fun PlayBillingCoordinator.hasPendingReceipts(owner: String): Boolean =
    receipts.pending(owner).isNotEmpty()

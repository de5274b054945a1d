/*
 * Bundles catalogue, acceptance setting, receipts and any pending gift or refund.
 */
package com.melvito.android.domain

data class GiftSnapshot(
    val catalogue: GiftCatalogue,
    val acceptGifts: Boolean,
    val receipts: List<GiftReceipt>,
    val pending: PendingGift?,
    val pendingRefund: PendingGiftRefund? = null,
)

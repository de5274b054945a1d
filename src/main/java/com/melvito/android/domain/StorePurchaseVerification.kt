/*
 * Carries a purchase check's status, message and acknowledged and consumed flags; purchaseId,
 * productId and createdAt may be null.
 */
package com.melvito.android.domain

data class StorePurchaseVerification(
    val purchaseId: String?,
    val status: String,
    val acknowledged: Boolean,
    val consumed: Boolean,
    val message: String,
    val productId: String?,
    val createdAt: String?,
)

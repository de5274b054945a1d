/*
 * Names a store product by productId and productType; basePlanId and offerId may be null.
 */
package com.melvito.android.domain

data class StoreProductConfiguration(
    val id: String,
    val productId: String,
    val productType: String,
    val basePlanId: String?,
    val offerId: String?,
)

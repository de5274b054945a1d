/*
 * Display data for one store offer, including whether it is a subscription.
 */
package com.melvito.android.billing

data class StoreOfferUi(
    val id: String,
    val name: String,
    val description: String,
    val price: String,
    val subscription: Boolean
)

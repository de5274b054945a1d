package com.melvito.android.billing

import com.android.billingclient.api.ProductDetails

/** Internal Google Play object; its string form is redacted. */
internal class ResolvedOffer(
    val details: ProductDetails,
    val offerToken: String,
    val display: StoreOfferUi
) {
    /**
     * Keeps the product details and offer token out of logs.
     */
    override fun toString(): String = "ResolvedOffer(redacted)"
}

// Stand-in for Play Billing, used because the Play Store billing service can't run here (Robolectric); only what the app calls.
package com.android.billingclient.api

/**
 * A product on sale and its offers. This stand-in's store sells nothing, so it never makes one; the type is
 * here for the code that reads the details the real store returns.
 */
class ProductDetails private constructor(
    val productId: String,
    val productType: String,
    val name: String,
    val description: String,
    val subscriptionOfferDetails: List<SubscriptionOfferDetails>?,
    val oneTimePurchaseOfferDetailsList: List<OneTimePurchaseOfferDetails>?,
) {
    class SubscriptionOfferDetails private constructor(
        val basePlanId: String,
        val offerId: String?,
        val offerToken: String,
        val pricingPhases: PricingPhases,
    )

    class PricingPhases private constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase private constructor(
        val priceCurrencyCode: String,
        val formattedPrice: String,
        val billingPeriod: String,
        val recurrenceMode: Int,
    )

    class OneTimePurchaseOfferDetails private constructor(
        val offerId: String?,
        val offerToken: String,
        val priceCurrencyCode: String,
        val formattedPrice: String,
    )

    object RecurrenceMode {
        const val INFINITE_RECURRING = 1
    }
}

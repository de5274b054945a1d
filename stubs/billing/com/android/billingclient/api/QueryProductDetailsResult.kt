// Stand-in for Play Billing, used because the Play Store billing service can't run here (Robolectric); only what the app calls.
package com.android.billingclient.api

/** The product details a query found. */
class QueryProductDetailsResult internal constructor(val productDetailsList: List<ProductDetails>)

package com.melvito.android.billing

import com.melvito.android.domain.StorePurchaseVerification

/** Fail-closed state for the Play Billing surface. */
data class PlayBillingState(
    val working: Boolean = false,
    val enabled: Boolean = false,
    val products: List<StoreOfferUi> = emptyList(),
    val entitlements: List<StorePurchaseVerification> = emptyList(),
    val message: String? = null
)

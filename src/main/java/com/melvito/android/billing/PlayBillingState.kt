package com.melvito.android.billing

import com.melvito.android.domain.StorePurchaseVerification

/** Fail-closed state for the Play Billing surface. */
data class PlayBillingState(
    val busy: Boolean = false,
    val enabled: Boolean = false,
    val offers: List<StoreOfferUi> = emptyList(),
    val history: List<StorePurchaseVerification> = emptyList(),
    val message: String? = null
)

// Stand-in for Play Billing, used because the Play Store billing service can't run here (Robolectric); only what the app calls.
package com.android.billingclient.api

/** Which kinds of pending purchase the app accepts. */
class PendingPurchasesParams private constructor(val oneTimeProducts: Boolean, val prepaidPlans: Boolean) {
    class Builder internal constructor() {
        private var oneTimeProducts = false
        private var prepaidPlans = false

        fun enableOneTimeProducts(): Builder = apply { oneTimeProducts = true }
        fun enablePrepaidPlans(): Builder = apply { prepaidPlans = true }
        fun build(): PendingPurchasesParams = PendingPurchasesParams(oneTimeProducts, prepaidPlans)
    }

    companion object {
        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }
}

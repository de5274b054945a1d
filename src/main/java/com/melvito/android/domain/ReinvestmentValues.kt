/*
 * Groups one reinvestment's minor-unit amount and credit counts with its currency and unit, and a
 * non-null test flag and policy.
 */
package com.melvito.android.domain

data class ReinvestmentValues(
    val amountMinor: Long,
    val promotionalCredits: Long,
    val creditedPromotionalCredits: Long,
    val recoveryAppliedCredits: Long,
    val currency: String,
    val unit: String,
    val test: Boolean,
    val policy: ReinvestmentPolicy,
)

/*
 * Holds a referral programme's reward, payment and policy terms and derives two flags from them;
 * claimTermsReady includes policyTermsKnown, so claims are ready only when both pass.
 */
package com.melvito.android.domain

data class ReferralProgramme(
    val name: String,
    val promotionalRewardCredits: Long,
    val currency: String,
    val minimumPaidMinor: Long,
    val coolingSeconds: Long,
    val allowTestPurchases: Boolean,
    val id: String? = null,
    val version: Int? = null,
    val active: Boolean = false,
    val policyVersion: Int? = null,
    val eligiblePurchaseKind: String? = null,
    val claimWindowSeconds: Long? = null,
    val maxReferralsPerReferrer: Int? = null,
    val issuedCreditsExpire: Boolean? = null,
    val refundPolicy: String? = null,
    val riskPolicy: String? = null,
    val eligiblePaymentType: String? = null,
) {
    /**
     * Requires policy version 1 and exact policy strings; a null claim window or referral cap
     * counts as 0 and fails, while coolingSeconds of 0 passes.
     */
    val policyTermsKnown: Boolean
        get() = policyVersion == 1 &&
            eligiblePurchaseKind == "credit_package" &&
            (claimWindowSeconds ?: 0L) > 0L &&
            (maxReferralsPerReferrer ?: 0) > 0 &&
            issuedCreditsExpire == false &&
            refundPolicy == "any_refund_reverses_reward" &&
            riskPolicy == "finance_review_after_reversal" &&
            promotionalRewardCredits > 0L &&
            minimumPaidMinor > 0L &&
            coolingSeconds >= 0L

    /**
     * Also needs a non-blank id, a version above 0 (null fails), active, USD and card payment.
     */
    val claimTermsReady: Boolean
        get() = !id.isNullOrBlank() &&
            (version ?: 0) > 0 &&
            active &&
            currency == "USD" &&
            policyTermsKnown &&
            eligiblePaymentType == "card"
}

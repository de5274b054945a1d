package com.melvito.android.data

import com.melvito.android.domain.CreditReturn
import com.melvito.android.domain.GiftProduct
import com.melvito.android.domain.GiftQuote
import com.melvito.android.domain.GiftReceipt
import com.melvito.android.domain.GiftRefundRequest
import com.melvito.android.domain.GiftTerms
import com.melvito.android.domain.ReferralProgramme
import com.melvito.android.domain.ReferralRecord
import org.json.JSONObject

/**
 * A product is accepted only if it gives the recipient recognition alone, is paid from spending
 * credits and costs a positive number of credits. Otherwise parsing throws.
 */
fun giftProductFromJson(j: JSONObject): GiftProduct {
    require(
        j.getString("recipientBenefit") == "recognition_only" &&
            j.getString("fundingBucket") == "spending" &&
            j.getString("unit") == "CREDIT" &&
            j.getLong("credits") > 0L
    ) { "Unsupported gift terms." }
    // The terms are null both when absent and when their policyVersion is not 1.
    return GiftProduct(j.getString("id"), j.getInt("version"), j.getString("name"), j.getLong("credits"), j.getBoolean("active"),
        j.optJSONObject("terms")?.let(::giftTermsFromJson))
}

fun giftQuoteFromJson(j: JSONObject): GiftQuote {
    val p = j.getJSONObject("product").let(::giftProductFromJson)
    // The quoted cost must equal the product's credit price exactly. availableCredits only has to
    // be non-negative and is not compared with the cost here.
    require(!j.getBoolean("cashable") && j.getLong("costCredits") == p.credits &&
        j.getLong("availableCredits") >= 0L) { "The gift quote could not be verified." }
    return GiftQuote(j.getString("quoteId"), j.getString("conversationId"), j.getString("payerId"), j.getString("recipientId"), p,
        j.getLong("costCredits"), j.getLong("availableCredits"), j.getString("expiresAt"))
}

fun giftReceiptFromJson(j: JSONObject): GiftReceipt {
    val p = j.getJSONObject("product").let(::giftProductFromJson)
    // Only sent and refunded are accepted as gift states, while refundStatus is passed through
    // unchecked.
    require(!j.getBoolean("cashable") && j.getString("status") in setOf("sent", "refunded") &&
        j.getLong("costCredits") == p.credits) { "The gift receipt could not be verified." }
    return GiftReceipt(j.getString("id"), j.getString("conversationId"), j.getString("senderId"), j.getString("recipientId"), p,
        j.getLong("costCredits"), j.getString("status"), j.getString("createdAt"), j.nullableString("refundStatus"),
        j.optJSONObject("refund")?.let(::creditReturnFromJson))
}

fun giftTermsFromJson(j: JSONObject): GiftTerms? {
    // optInt yields 0 for a missing or non-numeric policyVersion. Such terms, like any version
    // other than 1, return null instead of throwing.
    if (j.optInt("policyVersion") != 1) return null
    return GiftTerms(
        policyVersion = j.getInt("policyVersion"),
        quoteLifetimeSeconds = j.getInt("quoteLifetimeSeconds"),
        delivery = j.getString("delivery"),
        receivedGiftsExpire = j.getBoolean("receivedGiftsExpire"),
        cancellation = j.getString("cancellation"),
        refundReviewWindowSeconds = j.getLong("refundReviewWindowSeconds"),
        refunds = j.getString("refunds"),
        recipientEarnings = j.getBoolean("recipientEarnings")
    ).also {
        // Version 1 terms must match these values exactly or parsing throws. That means a
        // 120-second quote, a 604800-second (seven-day) refund review window and no recipient
        // earnings.
        require(it.quoteLifetimeSeconds == 120 && it.delivery == "immediate_recognition" &&
            !it.receivedGiftsExpire && it.cancellation == "before_confirmation" &&
            it.refundReviewWindowSeconds == 604_800L && it.refunds == "finance_review_non_cash_credit_return" &&
            !it.recipientEarnings) { "Unsupported gift policy." }
    }
}

fun creditReturnFromJson(j: JSONObject): CreditReturn {
    val refunded = j.getLong("refundedCredits")
    val credited = j.getLong("creditedCredits")
    val recovery = j.getLong("recoveryAppliedCredits")
    return CreditReturn(refunded, credited, recovery).also {
        // Each part must be non-negative, and credited plus recovery must equal refunded. A refund
        // of 50 may be 30 credited and 20 applied to recovery.
        require(it.refundedCredits >= 0 && it.creditedCredits >= 0 && it.recoveryAppliedCredits >= 0 &&
            it.creditedCredits + it.recoveryAppliedCredits == it.refundedCredits) { "Invalid credit return receipt." }
    }
}

fun giftRefundFromJson(j: JSONObject): GiftRefundRequest = run {
    // Only these three states are accepted, and the version must be at least 1.
    require(j.getString("status") in setOf("pending", "approved", "rejected") &&
        j.getInt("version") >= 1)
    GiftRefundRequest(
        id = j.getString("id"),
        giftId = j.getString("giftId"),
        status = j.getString("status"),
        version = j.getInt("version"),
        reason = j.getString("reason"),
        reviewReason = j.nullableString("reviewReason"),
        createdAt = j.getString("createdAt"),
        reviewedAt = j.nullableString("reviewedAt"),
        requestDeadline = j.getString("requestDeadline"),
        refund = j.optJSONObject("refund")?.let(::creditReturnFromJson)
    )
}

fun referralProgrammeFromJson(j: JSONObject): ReferralProgramme {
    // Referral rewards must be promotional and non-cashable. The currency is taken as given,
    // without the USD/THB check used for earnings.
    require(j.getString("rewardBucket") == "promotional" && !j.getBoolean("cashable")) { "Unsupported referral benefit." }
    // Optional fields become null when absent or JSON null, and active defaults to false. A
    // present value of the wrong type still throws.
    return ReferralProgramme(
        name = j.getString("name"),
        promotionalRewardCredits = j.getLong("promotionalRewardCredits"),
        currency = j.getString("currency"),
        minimumPaidMinor = j.getLong("minimumPaidMinor"),
        coolingSeconds = j.getLong("coolingSeconds"),
        allowTestPurchases = j.getBoolean("allowTestPurchases"),
        id = j.nullableString("id"),
        version = if (j.has("version") && !j.isNull("version")) j.getInt("version") else null,
        active = j.optBoolean("active", false),
        policyVersion = if (j.has("policyVersion") && !j.isNull("policyVersion")) j.getInt("policyVersion") else null,
        eligiblePurchaseKind = j.nullableString("eligiblePurchaseKind"),
        claimWindowSeconds = if (j.has("claimWindowSeconds") && !j.isNull("claimWindowSeconds")) j.getLong("claimWindowSeconds") else null,
        maxReferralsPerReferrer = if (j.has("maxReferralsPerReferrer") && !j.isNull("maxReferralsPerReferrer")) j.getInt("maxReferralsPerReferrer") else null,
        issuedCreditsExpire = if (j.has("issuedCreditsExpire") && !j.isNull("issuedCreditsExpire")) j.getBoolean("issuedCreditsExpire") else null,
        refundPolicy = j.nullableString("refundPolicy"),
        riskPolicy = j.nullableString("riskPolicy"),
        eligiblePaymentType = j.nullableString("eligiblePaymentType")
    )
}

fun referralRecordFromJson(j: JSONObject): ReferralRecord {
    val status = j.getString("status")
    // Unknown referral states fail the parse.
    require(status in setOf("pending", "cooling", "qualified", "withheld", "reversed", "expired")) { "Unknown referral state." }
    // A nested programme goes through referralProgrammeFromJson, so a non-promotional programme
    // rejects the whole record.
    return ReferralRecord(
        id = j.getString("id"),
        status = status,
        promotionalRewardCredits = j.getLong("promotionalRewardCredits"),
        createdAt = j.getString("createdAt"),
        plannedRewardCredits = if (j.has("plannedRewardCredits") && !j.isNull("plannedRewardCredits")) j.getLong("plannedRewardCredits") else null,
        programme = j.optJSONObject("programme")?.let(::referralProgrammeFromJson),
        version = if (j.has("version") && !j.isNull("version")) j.getInt("version") else null,
        reasonCode = j.nullableString("reasonCode"),
        reviewRequired = if (j.has("reviewRequired") && !j.isNull("reviewRequired")) j.getBoolean("reviewRequired") else null,
        expiresAt = j.nullableString("expiresAt"),
        qualifiedAt = j.nullableString("qualifiedAt"),
        rewardAvailableAt = j.nullableString("rewardAvailableAt"),
        test = if (j.has("test") && !j.isNull("test")) j.getBoolean("test") else null
    )
}

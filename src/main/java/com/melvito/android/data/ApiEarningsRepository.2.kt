package com.melvito.android.data

import com.melvito.android.domain.EarningRecord
import com.melvito.android.domain.EarningsCurrencyBalance
import com.melvito.android.domain.EarningsPolicy
import com.melvito.android.domain.EarningsSummary
import com.melvito.android.domain.PayoutQuote
import com.melvito.android.domain.PayoutRecord
import org.json.JSONObject

/**
 * Only USD and THB are accepted. Any other code throws IllegalArgumentException and a missing
 * field throws JSONException, so one bad currency anywhere fails the whole response.
 */
private fun moneyCurrency(j: JSONObject) = j.getString("currency").also {
    require(it in listOf("USD", "THB")) { "Unsupported earning currency." }
}

/**
 * The summary, policy, items and balances each carry their own currency and are validated
 * separately. Nothing here requires them to match each other.
 */
fun earningsFromJson(j: JSONObject): EarningsSummary {
    val currency = moneyCurrency(j)
    val policyJson = j.optJSONObject("policy")
    val policy = policyJson?.let {
        val policyCurrency = moneyCurrency(it)
        val basis = it.optString("earningsBasis", "credit_valuation")
        // Under allocated_capture the valuation fields are not read and 0 over 1 is used, so the
        // denominator check below still passes. Any other basis reads both fields before the basis
        // itself is checked.
        val numerator = if (basis == "allocated_capture") 0L else it.appointmentLong("valuationNumeratorMinor")
        val denominator = if (basis == "allocated_capture") 1L else it.appointmentLong("valuationDenominatorCredits")
        // Commission is in basis points, so 0..10000 covers 0% to 100%, and 1500 means 15%.
        val commissionBps = it.appointmentInt("platformCommissionBps")
        // A policy with another basis, rounding or refund treatment is rejected outright rather
        // than ignored, which fails the whole summary.
        require(basis in setOf("credit_valuation", "allocated_capture") &&
            it.getString("rounding") == "floor_member" &&
            it.getString("refundTreatment") == "full_earning_reversal" &&
            denominator > 0L &&
            numerator >= 0L &&
            commissionBps in 0..10000)
        EarningsPolicy(
            id = it.getString("id"),
            version = it.getInt("version"),
            valuationMinorPerCredit = numerator,
            valuationCreditsPerSettlement = denominator,
            platformCommissionBps = commissionBps,
            coolingSeconds = it.getLong("coolingSeconds"),
            minimumPayoutMinor = it.getLong("minimumPayoutMinor"),
            payoutFeeMinor = it.getLong("payoutFeeMinor"),
            payoutDelaySeconds = it.getLong("payoutDelaySeconds"),
            eligibilityReference = it.getString("eligibilityReference"),
            refundFeeOnReversal = it.getBoolean("refundFeeOnReversal"),
            currency = policyCurrency,
            earningsBasis = basis
        )
    }
    // A single item with an unsupported currency fails the entire parse.
    val items = j.getJSONArray("items").objects().map {
        val itemCurrency = moneyCurrency(it)
        EarningRecord(
            id = it.getString("id"),
            sourceKind = it.getString("sourceKind"),
            consumedCredits = it.getLong("consumedCredits"),
            grossMinor = it.getLong("grossMinor"),
            commissionMinor = it.getLong("commissionMinor"),
            netMinor = it.getLong("netMinor"),
            status = it.getString("status"),
            availableAt = it.getString("availableAt"),
            createdAt = it.getString("createdAt"),
            test = it.getBoolean("test"),
            currency = itemCurrency
        )
    }
    // A response without a balances array yields no per-currency balances.
    val balances = j.optJSONArray("balances")?.objects()?.map {
        val balanceCurrency = moneyCurrency(it)
        val unit = it.getString("unit")
        // The unit must name the balance's own currency. A THB balance needs "THB_MINOR" or
        // "TEST_THB_MINOR", so a USD unit on a THB balance is rejected.
        require(unit in listOf("${balanceCurrency}_MINOR", "TEST_${balanceCurrency}_MINOR")) { "Ledger currency binding is invalid." }
        EarningsCurrencyBalance(
            currency = balanceCurrency,
            unit = unit,
            pendingMinor = it.getLong("pendingMinor"),
            availableMinor = it.getLong("availableMinor"),
            reservedMinor = it.getLong("reservedMinor"),
            recoveryMinor = it.getLong("recoveryMinor")
        )
    } ?: emptyList()
    // The test field is null when it is absent or JSON null. Every other flag and total is
    // required.
    return EarningsSummary(
        enabled = j.getBoolean("enabled"),
        test = if (j.isNull("test")) null else j.getBoolean("test"),
        earningEnabled = j.getBoolean("earningEnabled"),
        payoutEnabled = j.getBoolean("payoutEnabled"),
        pendingMinor = j.getLong("pendingMinor"),
        availableMinor = j.getLong("availableMinor"),
        reservedMinor = j.getLong("reservedMinor"),
        recoveryMinor = j.getLong("recoveryMinor"),
        policy = policy,
        items = items,
        statusMessage = j.nullableString("message"),
        currency = currency,
        balances = balances
    )
}

fun payoutQuoteFromJson(j: JSONObject): PayoutQuote {
    val currency = moneyCurrency(j)
    val amount = j.getLong("amountMinor")
    val fee = j.getLong("feeMinor")
    val net = j.getLong("netMinor")
    // The quote must add up exactly: an amount of 10000 with a fee of 300 needs a net of 9700. A
    // fee equal to the amount is rejected because net must stay positive.
    require(amount > 0L && fee >= 0L && net > 0L && amount - fee == net) { "The withdrawal quote could not be verified." }
    return PayoutQuote(
        quoteId = j.getString("quoteId"),
        amountMinor = amount,
        feeMinor = fee,
        netMinor = net,
        policyVersion = j.getInt("policyVersion"),
        destinationLabel = j.getString("destinationLabel"),
        reviewableAt = j.getString("reviewableAt"),
        expiresAt = j.getString("expiresAt"),
        currency = currency
    )
}

fun payoutFromJson(j: JSONObject): PayoutRecord {
    val currency = moneyCurrency(j)
    val status = j.getString("status")
    // Any status outside this list, including a new server state, fails the parse rather than
    // being shown as unknown.
    require(status in listOf("pending", "approved", "processing", "paid", "failed", "reversed", "rejected")) { "Unknown withdrawal state." }
    val amount = j.getLong("amountMinor")
    val fee = j.getLong("feeMinor")
    val net = j.getLong("netMinor")
    // The same arithmetic rule as the quote applies here, so 5000 - 0 == 5000 passes.
    require(amount > 0L && fee >= 0L && net > 0L && amount - fee == net)
    return PayoutRecord(
        id = j.getString("id"),
        amountMinor = amount,
        feeMinor = fee,
        netMinor = net,
        status = status,
        destinationLabel = j.getString("destinationLabel"),
        createdAt = j.getString("createdAt"),
        reviewableAt = j.getString("reviewableAt"),
        settledAt = j.nullableString("settledAt"),
        reason = j.nullableString("reason"),
        test = j.getBoolean("test"),
        currency = currency
    )
}

/*
 * Reads and writes the JSON for two kinds of non-cashable promotional credit: reinvestment, which
 * turns a minor-unit amount into credits under a policy, and bundles, which grant a fixed number
 * of credits from an offer. Readers nest: the reinvestment quote and record readers go through
 * reinvestmentValuesFromJson, which reads its policy through reinvestmentPolicyFromJson, while the
 * bundle quote, claim and catalogue readers go through bundleOfferFromJson and verifyBundleTerms.
 * Each reader checks fields with require, so an out-of-range value throws
 * IllegalArgumentException, and a missing key makes the org.json getters throw JSONException.
 * Writers emit the fixed term values that the readers demand, so a written policy, offer or quote
 * reads back. Timestamps stay strings and are only checked with Instant.parse.
 */
package com.melvito.android.data

import com.melvito.android.domain.BundleCatalogue
import com.melvito.android.domain.BundleClaim
import com.melvito.android.domain.BundleOffer
import com.melvito.android.domain.BundleQuote
import com.melvito.android.domain.ReinvestmentPolicy
import com.melvito.android.domain.ReinvestmentQuote
import com.melvito.android.domain.ReinvestmentRecord
import com.melvito.android.domain.ReinvestmentSummary
import com.melvito.android.domain.ReinvestmentValues
import com.melvito.android.domain.SelectedBundleOffer
import java.time.Instant
import org.json.JSONObject

/**
 * Only "USD" and "THB" pass; any other currency throws.
 */
private fun restrictedCurrency(j: JSONObject): String = j.getString("currency").also { require(it in setOf("USD", "THB")) }
/**
 * Zero passes here but fails restrictedPositive, which adds the check that the value is above
 * zero.
 */
private fun restrictedNonnegative(j: JSONObject, key: String): Long = appointmentLong(j, key).also { require(it >= 0) }
private fun restrictedPositive(j: JSONObject, key: String): Long = restrictedNonnegative(j, key).also { require(it > 0) }

/**
 * The fixed terms must match exactly what reinvestmentPolicyJson writes, so a policy with any
 * other reversal, bucket, unit, cashable or placement setting is rejected.
 */
fun reinvestmentPolicyFromJson(j: JSONObject): ReinvestmentPolicy {
    require(
        j.getString("reversalTreatment") == "revoke_promotional_no_cash_return"
            && j.getString("outputBucket") == "reinvestment_promotional"
            && j.getString("outputUnit") == "CREDIT"
            && !j.getBoolean("cashable")
            && j.getBoolean("placementOnly"),
    )
    val minimum = restrictedPositive(j, "minimumMinor")
    val maximum = restrictedPositive(j, "maximumMinor")
    // Equal bounds are allowed, giving a policy that accepts a single amount.
    require(maximum >= minimum)
    return ReinvestmentPolicy(
        id = j.getString("id"),
        version = appointmentInt(j, "version").also { require(it > 0) },
        currency = restrictedCurrency(j),
        test = j.getBoolean("test"),
        numeratorCredits = restrictedPositive(j, "numeratorCredits"),
        denominatorMinor = restrictedPositive(j, "denominatorMinor"),
        minimumMinor = minimum,
        maximumMinor = maximum,
        active = j.getBoolean("active"),
    )
}

/**
 * The term fields are written as constants rather than taken from p, so the output always passes
 * the check in reinvestmentPolicyFromJson.
 */
fun reinvestmentPolicyJson(p: ReinvestmentPolicy): JSONObject = JSONObject()
    .put("id", p.id).put("version", p.version).put("currency", p.currency).put("test", p.test)
    .put("numeratorCredits", p.numeratorCredits).put("denominatorMinor", p.denominatorMinor)
    .put("minimumMinor", p.minimumMinor).put("maximumMinor", p.maximumMinor).put("active", p.active)
    .put("reversalTreatment", "revoke_promotional_no_cash_return").put("outputBucket", "reinvestment_promotional")
    .put("outputUnit", "CREDIT").put("cashable", false).put("placementOnly", true)

/**
 * The values sit flat in j beside a nested "policy" object; the currency and test flag are read at
 * both levels and must agree.
 */
fun reinvestmentValuesFromJson(j: JSONObject): ReinvestmentValues {
    val policy = reinvestmentPolicyFromJson(j.getJSONObject("policy"))
    val currency = restrictedCurrency(j)
    val test = j.getBoolean("test")
    val unit = j.getString("unit")
    val amount = restrictedPositive(j, "amountMinor")
    val gross = restrictedPositive(j, "promotionalCredits")
    val net = restrictedNonnegative(j, "creditedPromotionalCredits")
    val recovery = restrictedNonnegative(j, "recoveryAppliedCredits")
    // The unit follows the test flag and currency, for example "TEST_THB_MINOR" or "USD_MINOR".
    // The amount bounds are inclusive. Net must equal gross minus recovery, so gross 500 with
    // recovery 120 needs net 380.
    require(
        currency == policy.currency && test == policy.test && unit == "${if (test) "TEST_" else ""}${currency}_MINOR"
            && amount <= policy.maximumMinor && amount >= policy.minimumMinor && net <= gross && recovery <= gross && net == gross - recovery,
    )
    // Gross must equal amount times numerator divided by denominator, rounded down. BigInteger
    // keeps the product from overflowing Long. For example, 2550 × 3 / 100 = 7650 / 100 = 76, so
    // 76 credits pass and 77 do not.
    require(
        amount.toBigInteger().multiply(policy.numeratorCredits.toBigInteger()).divide(policy.denominatorMinor.toBigInteger())
            == gross.toBigInteger(),
    )
    return ReinvestmentValues(
        amountMinor = amount, promotionalCredits = gross, creditedPromotionalCredits = net,
        recoveryAppliedCredits = recovery, currency = currency, unit = unit, test = test, policy = policy,
    )
}

fun reinvestmentValuesJson(v: ReinvestmentValues): JSONObject = JSONObject()
    .put("amountMinor", v.amountMinor).put("promotionalCredits", v.promotionalCredits)
    .put("creditedPromotionalCredits", v.creditedPromotionalCredits)
    .put("recoveryAppliedCredits", v.recoveryAppliedCredits).put("currency", v.currency)
    .put("unit", v.unit).put("test", v.test).put("policy", reinvestmentPolicyJson(v.policy))

fun reinvestmentQuoteFromJson(j: JSONObject): ReinvestmentQuote {
    val quoteId = j.getString("quoteId")
    val values = reinvestmentValuesFromJson(j)
    val expiresAt = j.getString("expiresAt")
    // Parsed only to reject a malformed timestamp; the original string is what gets stored.
    Instant.parse(expiresAt)
    return ReinvestmentQuote(quoteId, values, expiresAt, j.nullableString("clientOwnerId"))
}

/**
 * A missing owner is written as JSONObject.NULL, so the "clientOwnerId" key is always present in
 * the saved quote.
 */
fun reinvestmentQuoteJson(q: ReinvestmentQuote): JSONObject = reinvestmentValuesJson(q.values)
    .put("quoteId", q.quoteId).put("expiresAt", q.expiresAt).put("clientOwnerId", q.ownerId ?: JSONObject.NULL)

/** The quote as saved for recovery; reinvestmentQuoteFromJson reads it back, owner included. */
val ReinvestmentQuote.raw: JSONObject get() = reinvestmentQuoteJson(this)

fun reinvestmentRecordFromJson(j: JSONObject): ReinvestmentRecord {
    // A record must say it is not cashable, whatever its status.
    require(!j.getBoolean("cashable"))
    val status = j.getString("status")
    require(status in setOf("converted", "partially_reversed", "reversed"))
    val values = reinvestmentValuesFromJson(j)
    val revoked = restrictedNonnegative(j, "revokedCredits")
    // Revoked credits may not exceed gross credits. recoveryCredits, read below, is only checked
    // for being nonnegative.
    require(revoked <= values.promotionalCredits)
    val sourceReversed = j.getBoolean("sourceReversed")
    // sourceReversed must be true exactly when status is "partially_reversed" or "reversed", and
    // false for "converted".
    require(sourceReversed == (status != "converted"))
    return ReinvestmentRecord(
        id = j.getString("id"), quoteId = j.getString("quoteId"), requestId = j.getString("requestId"),
        values = values, status = status, sourceReversed = sourceReversed, revokedCredits = revoked,
        recoveryCredits = restrictedNonnegative(j, "recoveryCredits"),
        createdAt = j.getString("createdAt").also { Instant.parse(it) },
    )
}

fun reinvestmentSummaryFromJson(j: JSONObject): ReinvestmentSummary {
    val currency = restrictedCurrency(j)
    val unit = j.getString("unit")
    // Test may be null in a summary, and then the unit check below accepts either the plain or the
    // TEST_ unit.
    val test = if (j.isNull("test")) null else j.getBoolean("test")
    require(unit in setOf("${currency}_MINOR", "TEST_${currency}_MINOR"))
    require(test == null || unit == (if (test) "TEST_" else "") + "${currency}_MINOR")
    val policy = j.optJSONObject("policy")?.let(::reinvestmentPolicyFromJson)
    // With a policy present, its test flag must equal the summary's. A null summary test flag
    // therefore fails against any policy.
    require(policy == null || policy.currency == currency && policy.test == test)
    val enabled = j.getBoolean("enabled")
    // An enabled summary needs an active policy, but a disabled one may have no policy or an
    // inactive one.
    require(!enabled || policy != null && policy.active)
    val eligibleAvailableMinor = restrictedNonnegative(j, "eligibleAvailableMinor")
    // One invalid record makes the whole summary fail rather than being skipped.
    val items = j.getJSONArray("items").objects().map(::reinvestmentRecordFromJson)
    val evaluatedAt = j.getString("evaluatedAt")
    Instant.parse(evaluatedAt)
    return ReinvestmentSummary(
        enabled = enabled, currency = currency, unit = unit, test = test,
        eligibleAvailableMinor = eligibleAvailableMinor,
        policy = policy, items = items, evaluatedAt = evaluatedAt,
    )
}

/**
 * The terms must match exactly what bundleOfferJson writes, including version 1 and one claim per
 * member.
 */
private fun verifyBundleTerms(j: JSONObject) {
    require(
        appointmentInt(j, "version") == 1 && j.getString("unit") == "CREDIT"
            && j.getString("fundingBucket") == "bundle_promotional" && !j.getBoolean("cashable")
            && j.getBoolean("placementOnly") && j.getBoolean("selectedMembersOnly")
            && appointmentInt(j, "claimsPerMember") == 1 && !j.getBoolean("issuedCreditsExpire")
            && j.getString("cancellation") == "before_claim_only"
            && j.getString("cashRefund") == "no_payment_collected" && j.getBoolean("recoveryBlocksClaim"),
    )
}

fun bundleOfferFromJson(j: JSONObject): BundleOffer {
    verifyBundleTerms(j.getJSONObject("terms"))
    val startsAt = j.getString("startsAt")
    val endsAt = j.getString("endsAt")
    // The end must fall strictly after the start, so an offer whose start and end times are equal
    // is rejected.
    require(Instant.parse(endsAt).isAfter(Instant.parse(startsAt)))
    return BundleOffer(
        id = j.getString("id"), version = appointmentInt(j, "version").also { require(it > 0) },
        name = j.getString("name"), promotionalCredits = restrictedPositive(j, "promotionalCredits"),
        startsAt = startsAt, endsAt = endsAt,
    )
}

fun bundleOfferJson(o: BundleOffer): JSONObject = JSONObject()
    .put("id", o.id).put("version", o.version).put("name", o.name)
    .put("promotionalCredits", o.promotionalCredits).put("startsAt", o.startsAt).put("endsAt", o.endsAt)
    .put("terms", JSONObject().put("version", 1).put("unit", "CREDIT").put("fundingBucket", "bundle_promotional")
        .put("cashable", false).put("placementOnly", true).put("selectedMembersOnly", true)
        .put("claimsPerMember", 1).put("issuedCreditsExpire", false).put("cancellation", "before_claim_only")
        .put("cashRefund", "no_payment_collected").put("recoveryBlocksClaim", true))

fun bundleQuoteFromJson(j: JSONObject): BundleQuote {
    val quoteId = j.getString("quoteId")
    // Unlike the reinvestment quote, the offer is nested under "offer", not flat.
    val offer = bundleOfferFromJson(j.getJSONObject("offer"))
    val expiresAt = j.getString("expiresAt")
    Instant.parse(expiresAt)
    return BundleQuote(quoteId, offer, expiresAt, j.nullableString("clientOwnerId"))
}

fun bundleQuoteJson(q: BundleQuote): JSONObject = JSONObject()
    .put("quoteId", q.quoteId).put("offer", bundleOfferJson(q.offer)).put("expiresAt", q.expiresAt)
    .put("clientOwnerId", q.ownerId ?: JSONObject.NULL)

/** The quote as saved for recovery; bundleQuoteFromJson reads it back, owner included. */
val BundleQuote.raw: JSONObject get() = bundleQuoteJson(this)

fun bundleClaimFromJson(j: JSONObject): BundleClaim {
    val offer = bundleOfferFromJson(j.getJSONObject("offer"))
    val credits = restrictedPositive(j, "promotionalCredits")
    // The claimed credits must equal the offer's credits exactly, and the claim repeats the
    // bucket, unit, cashable and expiry settings from the terms.
    require(
        credits == offer.promotionalCredits && j.getString("unit") == "CREDIT"
            && j.getString("fundingBucket") == "bundle_promotional" && !j.getBoolean("cashable")
            && !j.getBoolean("issuedCreditsExpire"),
    )
    return BundleClaim(
        j.getString("id"), j.getString("quoteId"), j.getString("requestId"), offer, credits,
        j.getString("createdAt").also { Instant.parse(it) },
    )
}

fun bundleCatalogueFromJson(j: JSONObject): BundleCatalogue {
    val enabled = j.getBoolean("enabled")
    // Each entry wraps an offer with its own selection expiry, a claimable flag and an optional
    // reason code; one bad entry fails the whole catalogue.
    val offers = j.getJSONArray("offers").objects().map { item ->
        val offer = bundleOfferFromJson(item.getJSONObject("offer"))
        val selectionExpiresAt = item.getString("selectionExpiresAt")
        Instant.parse(selectionExpiresAt)
        SelectedBundleOffer(
            offer = offer, selectionExpiresAt = selectionExpiresAt,
            claimable = item.getBoolean("claimable"), reasonCode = item.nullableString("reasonCode"),
        )
    }
    val claims = j.getJSONArray("claims").objects().map(::bundleClaimFromJson)
    // Only checked for being nonnegative; it is not compared with the claims listed above.
    val availableBundleCredits = restrictedNonnegative(j, "availableBundleCredits")
    val evaluatedAt = j.getString("evaluatedAt")
    Instant.parse(evaluatedAt)
    return BundleCatalogue(
        enabled = enabled, offers = offers, claims = claims,
        availableBundleCredits = availableBundleCredits, evaluatedAt = evaluatedAt,
    )
}

package com.melvito.android.data

import com.melvito.android.domain.DisplayedPlacement
import com.melvito.android.domain.MemberPlacement
import com.melvito.android.domain.PlacementCatalogue
import com.melvito.android.domain.PlacementCategory
import com.melvito.android.domain.PlacementDisplay
import com.melvito.android.domain.PlacementProduct
import com.melvito.android.domain.PlacementQuote
import com.melvito.android.domain.placementKinds

import java.time.Instant

import org.json.JSONObject

/**
 * A null object yields a null category; any field other than province or relationshipGoal is
 * rejected.
 */
private fun placementCategoryFromJson(j: JSONObject?): PlacementCategory? = j?.let {
    val field = it.getString("field"); require(field in setOf("province", "relationshipGoal"))
    PlacementCategory(field, it.getString("value"))
}

private fun requirePlacementLabels(j: JSONObject) {
    // Only benefits marked as paid placement and not cashable are accepted; anything else throws.
    require(j.getBoolean("paidPlacement") && !j.getBoolean("cashable")) { "Unsupported placement benefit." }
}

fun placementProductFromJson(j: JSONObject): PlacementProduct {
    val kind = j.getString("kind"); val bucket = j.getString("fundingBucket"); val field = nullableString(j, "categoryField")
    val lease = if (j.isNull("onlineLeaseSeconds")) null else j.getInt("onlineLeaseSeconds")
    require(kind in placementKinds && bucket in setOf("spending", "promotional", "reinvestment_promotional", "bundle_promotional") &&
        j.getString("unit") == "CREDIT" && j.getString("refundPolicy") == "unused_time_floor" &&
        j.getBoolean("recoveryFirst") && j.getString("exclusiveGroup") == "profile_visibility") { "Unsupported placement terms." }
    val currency = nullableString(j, "reinvestmentCurrency")
    // A missing key and an explicit JSON null are both read as null.
    val test = if (j.has("reinvestmentTest") && !j.isNull("reinvestmentTest")) j.getBoolean("reinvestmentTest") else null
    // Only the reinvestment bucket carries a USD or THB currency plus a test flag; every other
    // bucket must carry neither.
    require(if (bucket == "reinvestment_promotional") currency in listOf("USD", "THB") && test != null
    else currency == null && test == null) { "Restricted placement source terms are incomplete." }
    // Duration must run from one minute to 31,536,000 seconds (365 days).
    require(j.getInt("version") > 0 && j.getLong("credits") > 0L && j.getLong("durationSeconds") in 60L..31_536_000L) {
        "Invalid placement price or duration."
    }
    require(if (kind == "category_priority") field in listOf("province", "relationshipGoal") else field == null) { "Invalid placement category." }
    // Online spotlight requires exactly a 45-second lease; every other kind must have none.
    require(if (kind == "online_spotlight") lease == 45 else lease == null) { "Unsupported online lease." }
    return PlacementProduct(
        j.getString("id"), j.getInt("version"), j.getString("name"), kind, j.getLong("credits"),
        j.getLong("durationSeconds"), bucket, field, lease, j.getBoolean("active"), currency, test,
    )
}

/**
 * Writes the fixed terms that placementProductFromJson requires, so the output parses back; null
 * reinvestment fields are left out, and the parser reads them back as null.
 */
fun placementProductJson(p: PlacementProduct): JSONObject = JSONObject()
    .put("id", p.id).put("version", p.version).put("name", p.name).put("kind", p.kind)
    .put("credits", p.credits).put("durationSeconds", p.durationSeconds)
    .put("fundingBucket", p.fundingBucket).put("categoryField", p.categoryField ?: JSONObject.NULL)
    .put("onlineLeaseSeconds", p.onlineLeaseSeconds ?: JSONObject.NULL).put("active", p.active)
    .put("unit", "CREDIT").put("refundPolicy", "unused_time_floor").put("recoveryFirst", true)
    .put("exclusiveGroup", "profile_visibility")
    .also { j -> p.reinvestmentCurrency?.let { j.put("reinvestmentCurrency", it) } }
    .also { j -> p.reinvestmentTest?.let { j.put("reinvestmentTest", it) } }

fun placementQuoteFromJson(j: JSONObject): PlacementQuote {
    requirePlacementLabels(j)
    val product = placementProductFromJson(j.getJSONObject("product"))
    val category = placementCategoryFromJson(j.optJSONObject("category"))
    // The category must be present exactly when the product has a category field, and for the same
    // field.
    require(j.getLong("costCredits") == product.credits &&
        j.getLong("availableCredits") >= 0L && category?.field == product.categoryField) { "Placement quote terms do not match." }
    // Parsed only to reject a malformed timestamp; the original string is what gets stored.
    Instant.parse(j.getString("expiresAt"))
    return PlacementQuote(j.getString("quoteId"), j.getString("publisherId"), product, j.getLong("costCredits"),
        j.getLong("availableCredits"), j.getString("expiresAt"), category, nullableString(j, "onlineLeaseExpiresAt"))
}

fun memberPlacementFromJson(j: JSONObject): MemberPlacement {
    requirePlacementLabels(j)
    val product = placementProductFromJson(j.getJSONObject("product")); val status = j.getString("status")
    val refunded = j.getLong("refundedCredits"); val credited = j.getLong("creditedCredits")
    val recovery = j.getLong("recoveryAppliedCredits")
    // The refund must split exactly into credited and recovery parts, for example 30 refunded = 20
    // credited + 10 recovery, and cannot exceed the price.
    require(status in setOf("active", "expired", "cancelled", "revoked") && j.getLong("costCredits") == product.credits &&
        refunded in 0..product.credits && credited >= 0L && recovery >= 0L && credited + recovery == refunded) {
        "Invalid placement credit receipt."
    }
    val category = placementCategoryFromJson(j.optJSONObject("category")); require(category?.field == product.categoryField)
    Instant.parse(j.getString("startsAt")); Instant.parse(j.getString("expiresAt"))
    return MemberPlacement(j.getString("id"), product, product.credits, j.getString("startsAt"), j.getString("expiresAt"),
        nullableString(j, "endedAt"), status, nullableString(j, "reason"), refunded, credited, recovery,
        category, nullableString(j, "onlineLeaseExpiresAt"))
}

fun placementCatalogueFromJson(j: JSONObject): PlacementCatalogue = PlacementCatalogue(
    j.getBoolean("enabled"), objects(j.getJSONArray("items")).map(::placementProductFromJson),
    j.optJSONObject("current")?.let(::memberPlacementFromJson), nullableString(j, "message"),
)

fun placementDisplayFromJson(j: JSONObject, kind: String): PlacementDisplay {
    // Every displayed item must be labelled as paid and match the requested kind, or the whole
    // response is rejected.
    require(kind in placementKinds && j.getBoolean("compatibilityUnaffected")) { "Placement ranking could not be verified." }
    Instant.parse(j.getString("evaluatedAt"))
    return PlacementDisplay(j.getBoolean("enabled"), objects(j.getJSONArray("items")).map { item ->
        val p = item.getJSONObject("placement")
        require(p.getBoolean("paidPlacement") && p.getString("label") == "paid_placement" && p.getString("kind") == kind) {
            "Unlabelled placement rejected."
        }
        Instant.parse(p.getString("expiresAt"))
        DisplayedPlacement(profileFromJson(item.getJSONObject("profile")), p.getString("id"), kind, p.getString("expiresAt"))
    })
}

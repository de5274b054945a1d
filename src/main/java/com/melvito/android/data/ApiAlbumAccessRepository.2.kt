package com.melvito.android.data

import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.AlbumQuote
import com.melvito.android.domain.AlbumSettings
import com.melvito.android.domain.AlbumStatus
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest
import com.melvito.android.domain.PrivateAlbumAccess
import com.melvito.android.domain.serverElapsedDeadline
import java.time.Instant
import org.json.JSONObject

fun albumProductFromJson(j: JSONObject): AlbumProduct {
    // Only non-cashable credit terms with the unused-time refund floor are accepted.
    require(j.getString("unit") == "CREDIT" && j.getString("fundingBucket") in setOf("spending", "promotional") && j.getString("refundPolicy") == "unused_time_floor" && j.getBoolean("recoveryFirst") && j.getString("ownerBenefit") == "none") { "Unsupported private-access terms." }
    // Durations run from 1 minute to 31,536,000 s (365 days), and request validity from 1 minute
    // to 2,592,000 s (30 days).
    require(j.getInt("version") > 0 && j.getLong("credits") in 1L..1_000_000L && j.getLong("durationSeconds") in 60L..31_536_000L && j.getLong("requestValiditySeconds") in 60L..2_592_000L) { "Invalid private-access terms." }
    return AlbumProduct(j.getString("id"), j.getInt("version"), j.getString("name"), j.getLong("credits"), j.getLong("durationSeconds"), j.getLong("requestValiditySeconds"), j.getString("fundingBucket"), j.getBoolean("active"))
}

/**
 * This always writes the fixed terms that albumProductFromJson demands, so the output reads back
 * as long as version, credits and the durations are in range.
 */
fun albumProductJson(p: AlbumProduct): JSONObject = JSONObject()
    .put("id", p.id)
    .put("version", p.version)
    .put("name", p.name)
    .put("credits", p.credits)
    .put("durationSeconds", p.durationSeconds)
    .put("requestValiditySeconds", p.requestValiditySeconds)
    .put("fundingBucket", p.fundingBucket)
    .put("active", p.active)
    .put("unit", "CREDIT")
    .put("refundPolicy", "unused_time_floor")
    .put("recoveryFirst", true)
    .put("ownerBenefit", "none")

/**
 * Settings accept version 0, unlike products, which need 1 or more. A missing product becomes
 * null.
 */
fun albumSettingsFromJson(j: JSONObject): AlbumSettings = AlbumSettings(j.getString("ownerId"), j.getInt("version").also { require(it >= 0) }, j.getBoolean("enabled"), j.optJSONObject("product")?.let { albumProductFromJson(it) })

fun privateAccessFromJson(j: JSONObject, requestStartedAtMs: Long): PrivateAlbumAccess {
    val mode = j.getString("mode")
    require(mode in setOf("owner", "free", "paid", "locked"))
    // A locked mode can never be eligible.
    val eligible = j.getBoolean("eligible"); require(!(mode == "locked" && eligible))
    // Instant.parse is called only to reject a malformed evaluatedAt. A paid, eligible access must
    // carry expiresAt, so it always gets a deadline.
    val expires = nullableString(j, "expiresAt"); val evaluated = j.getString("evaluatedAt"); Instant.parse(evaluated); require(mode != "paid" || !eligible || expires != null)
    // The deadline is computed only when expiresAt exists and is anchored to requestStartedAtMs,
    // the local time the request began.
    return PrivateAlbumAccess(mode, eligible, expires, evaluated, requestStartedAtMs, expires?.let { serverElapsedDeadline(evaluated, it, requestStartedAtMs) })
}

fun paidAlbumRequestFromJson(j: JSONObject): PaidAlbumRequest {
    require(j.getString("status") in setOf("pending", "approved", "declined", "revoked", "expired", "fulfilled") && j.getInt("version") >= 1 && j.getInt("offerVersion") >= 1)
    // The timestamps are parsed only for validation and are stored as the original strings.
    Instant.parse(j.getString("createdAt")); Instant.parse(j.getString("expiresAt")); return PaidAlbumRequest(j.getString("id"), j.getString("albumRequestId"), j.getString("ownerId"), j.getString("requesterId"), j.getString("ownerName"), j.getString("requesterName"), j.getInt("version"), j.getInt("offerVersion"), albumProductFromJson(j.getJSONObject("product")), j.getString("status"), j.getString("createdAt"), j.getString("expiresAt"), nullableString(j, "grantId"))
}

fun albumGrantFromJson(j: JSONObject): PaidAlbumGrant {
    // The cost must equal the product's credits, and the refund may not exceed them. The start and
    // end times are parsed only to validate them.
    require(!j.getBoolean("cashable") && j.getLong("ownerEarningsCredits") == 0L && j.getString("status") in setOf("active","expired","cancelled","revoked")) { "Unsupported private-access settlement." }; val product = albumProductFromJson(j.getJSONObject("product")); val refund = creditReturnFromJson(j); require(j.getLong("costCredits") == product.credits && refund.refundedCredits <= product.credits); Instant.parse(j.getString("startsAt")); Instant.parse(j.getString("expiresAt"))
    // refundPending defaults to false when absent.
    return PaidAlbumGrant(j.getString("id"), j.getString("agreementId"), j.getString("quoteId"), j.getString("ownerId"), j.getString("viewerId"), product, product.credits, j.getString("startsAt"), j.getString("expiresAt"), nullableString(j, "endedAt"), j.getString("status"), nullableString(j, "reason"), refund, j.optBoolean("refundPending", false))
}

fun albumStatusFromJson(j: JSONObject, requestStartedAtMs: Long): AlbumStatus { Instant.parse(j.getString("evaluatedAt")); return AlbumStatus(j.getBoolean("enabled"), j.getString("ownerId"), albumSettingsFromJson(j.getJSONObject("offer")), j.optJSONObject("request")?.let { paidAlbumRequestFromJson(it) }, j.optJSONObject("currentGrant")?.let { albumGrantFromJson(it) }, privateAccessFromJson(j.getJSONObject("access"), requestStartedAtMs), j.getString("evaluatedAt")) }

fun albumQuoteFromJson(j: JSONObject, requestStartedAtMs: Long): AlbumQuote {
    // The quoted cost must match the product's credits, and the viewer's balance cannot be
    // negative.
    require(!j.getBoolean("cashable") && j.getLong("ownerEarningsCredits") == 0L); val product = albumProductFromJson(j.getJSONObject("product")); require(j.getLong("costCredits") == product.credits && j.getLong("availableCredits") >= 0L); val evaluated = j.getString("evaluatedAt"); val expires = j.getString("expiresAt")
    return AlbumQuote(j.getString("quoteId"), j.getString("agreementId"), j.getString("ownerId"), j.getString("viewerId"), product, product.credits, j.getLong("availableCredits"), expires, evaluated, serverElapsedDeadline(evaluated, expires, requestStartedAtMs))
}

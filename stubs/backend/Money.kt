// Stand-in for the platform's server: wallet, catalogues, gifts, earnings, payouts, placements, paid album access, restricted credits, referrals and billing, used by the tests and the start.
package com.melvito.backend

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/** Credits and money move only here; every quote is priced from the seed catalogue and the member's balances. */
internal class Money(private val s: StandInServer) {
    private val catalogue get() = s.seed.getJSONObject("catalogue")
    private val quotes = HashMap<String, JSONObject>()
    private val earnings = mutableListOf<JSONObject>()
    private val payouts = mutableListOf<JSONObject>()
    private val gifts = mutableListOf<JSONObject>()
    private val giftRefunds = mutableListOf<JSONObject>()
    private val placements = mutableListOf<JSONObject>()
    private val albumSettings = HashMap<String, JSONObject>()
    private val albumRequests = mutableListOf<JSONObject>()
    private val grants = mutableListOf<JSONObject>()
    private val reinvestments = mutableListOf<JSONObject>()
    private val claims = mutableListOf<JSONObject>()
    private val bundleOffers = mutableListOf<Pair<JSONObject, List<String>>>()
    private val referralCodes = HashMap<String, String>()
    private val referrals = mutableListOf<JSONObject>()
    private val purchases = HashMap<String, MutableList<JSONObject>>()
    private val subscriptions = HashMap<String, MutableList<JSONObject>>()
    private val storeAttempts = HashMap<String, MutableList<JSONObject>>()

    fun load() {
        val now = s.now()
        s.seed.getJSONArray("members").objects().forEach { j ->
            val m = s.accounts.members.getValue(j.str("id"))
            j.optJSONArray("earnings").objects().forEach { e ->
                addEarning(m, e.str("sourceKind"), e.getLong("consumedCredits"), now.minusSeconds(e.optLong("daysAgo") * 86_400))
            }
            j.optString("albumProduct").takeIf { it.isNotEmpty() }?.let {
                albumSettings[m.id] = obj("ownerId" to m.id, "version" to 1, "enabled" to true, "product" to albumProduct(it))
            }
            purchases[m.id] = j.optJSONArray("purchases").objects().map { p ->
                obj("id" to s.nextId("purchase"), "productName" to product(p.str("productId")).str("name"), "status" to p.str("status"),
                    "priceMinor" to product(p.str("productId")).getLong("priceMinor"), "currency" to "USD",
                    "createdAt" to now.minusSeconds(p.optLong("daysAgo") * 86_400).toString())
            }.toMutableList()
            subscriptions[m.id] = j.optJSONArray("subscriptions").objects().map { p ->
                val start = now.minusSeconds(p.optLong("daysAgo") * 86_400)
                obj("id" to s.nextId("sub"), "productName" to product(p.str("productId")).str("name"), "status" to "active",
                    "periodStart" to start.toString(), "periodEnd" to start.plusSeconds(30L * 86_400).toString(), "active" to true, "autoRenew" to p.optBoolean("autoRenew", true))
            }.toMutableList()
            if (j.has("spendingCredits")) ledger(m, "spending", j.getLong("spendingCredits"), "seed", "Opening balance")
        }
        s.catalogue("bundles").forEach { b ->
            val offer = obj("id" to b.str("id"), "version" to b.getInt("version"), "name" to b.str("name"),
                "promotionalCredits" to b.getLong("promotionalCredits"), "startsAt" to now.minusSeconds(b.optLong("startsDaysAgo") * 86_400).toString(),
                "endsAt" to now.plusSeconds(b.getLong("endsInDays") * 86_400).toString(), "terms" to obj("version" to 1, "unit" to "CREDIT",
                    "fundingBucket" to "bundle_promotional", "cashable" to false, "placementOnly" to true, "selectedMembersOnly" to true, "claimsPerMember" to 1,
                    "issuedCreditsExpire" to false, "cancellation" to "before_claim_only", "cashRefund" to "no_payment_collected", "recoveryBlocksClaim" to true))
            bundleOffers += offer to b.getJSONArray("selectedMembers").strings()
        }
        routes()
    }

    // ---- balances ----

    private fun balance(m: Member, bucket: String) = when (bucket) {
        "spending" -> m.spending
        "promotional" -> m.promotional
        "reinvestment_promotional" -> m.reinvestment
        "bundle_promotional" -> m.bundle
        else -> throw Fail(500, "unknown_bucket", bucket)
    }

    private fun ledger(m: Member, bucket: String, credits: Long, kind: String, description: String) {
        m.ledger.add(0, obj("id" to s.nextId("txn"), "kind" to kind, "description" to description, "bucket" to bucket, "credits" to credits, "createdAt" to s.stamp()))
    }

    /** Moves [credits] (negative = spend) in [bucket]; a spend beyond the balance fails with 409 insufficient_balance. */
    fun move(m: Member, bucket: String, credits: Long, kind: String, description: String) {
        if (credits < 0 && balance(m, bucket) + credits < 0) throw Fail(409, "insufficient_balance", "You don't have enough credits.")
        when (bucket) {
            "spending" -> m.spending += credits
            "promotional" -> m.promotional += credits
            "reinvestment_promotional" -> m.reinvestment += credits
            "bundle_promotional" -> m.bundle += credits
        }
        if (credits != 0L) ledger(m, bucket, credits, kind, description)
    }

    /** Returns refunded credits, paying any credit recovery first; gives (credited, recoveryApplied). */
    fun refund(m: Member, bucket: String, credits: Long, description: String): Pair<Long, Long> {
        val recovered = minOf(m.recovery, credits)
        m.recovery -= recovered
        move(m, bucket, credits - recovered, "refund", description)
        return (credits - recovered) to recovered
    }

    private fun unusedShare(credits: Long, start: Instant, end: Instant): Long {
        val total = end.epochSecond - start.epochSecond
        val left = (end.epochSecond - s.now().epochSecond).coerceIn(0, total)
        return if (total <= 0) 0 else credits * left / total
    }

    fun walletJson(m: Member): JSONObject {
        val e = earningsTotals(m)
        return obj("currency" to "USD", "spendingCredits" to m.spending, "promotionalCredits" to m.promotional + m.reinvestment + m.bundle,
            "pendingEarnings" to e[0], "availableEarnings" to e[1], "payoutReserved" to e[2], "recoveryCredits" to m.recovery,
            "cashBalances" to arr(listOf(obj("currency" to "USD", "unit" to "USD_MINOR", "pendingMinor" to e[0], "availableMinor" to e[1], "reservedMinor" to e[2], "recoveryMinor" to 0))),
            "transactions" to arr(m.ledger), "commercialEnabled" to false, "sandbox" to true)
    }

    /** Stores [json] as a quote of [kind] for [m], valid for [seconds]; it gains quoteId and expiresAt. */
    fun quote(kind: String, m: Member, seconds: Long, json: JSONObject): JSONObject {
        val id = s.nextId("quote")
        json.put("quoteId", id).put("expiresAt", s.now().plusSeconds(seconds).toString())
        quotes[id] = obj("kind" to kind, "memberId" to m.id, "quote" to json)
        return json
    }

    /** The stored quote [id] of [kind] for [m]; an unknown or expired one fails with 409 [expiredCode]. */
    fun takeQuote(kind: String, m: Member, id: String, expiredCode: String): JSONObject {
        val q = quotes[id]?.takeIf { it.str("kind") == kind && it.str("memberId") == m.id }?.getJSONObject("quote")
        if (q == null || !q.instant("expiresAt").isAfter(s.now())) throw Fail(409, expiredCode, "This quote expired. Review a new one.")
        return q
    }

    fun forget(quote: JSONObject) = quotes.remove(quote.str("quoteId"))

    private fun product(id: String) = s.catalogue("products").byId(id) ?: throw missing("product")

    // ---- earnings and payouts ----

    private val policy get() = catalogue.getJSONObject("earningsPolicy")

    /** Records an earning for [m] from [consumedCredits] spent on them, valued and split by the earnings policy. */
    fun addEarning(m: Member, sourceKind: String, consumedCredits: Long, at: Instant = s.now()) {
        val p = policy
        val gross = consumedCredits * p.getLong("valuationNumeratorMinor") / p.getLong("valuationDenominatorCredits")
        val net = gross * (10_000 - p.getLong("platformCommissionBps")) / 10_000
        earnings += obj("id" to s.nextId("earning"), "memberId" to m.id, "currency" to "USD", "sourceKind" to sourceKind, "consumedCredits" to consumedCredits,
            "grossMinor" to gross, "commissionMinor" to gross - net, "netMinor" to net, "createdAt" to at.toString(),
            "availableAt" to at.plusSeconds(p.getLong("coolingSeconds")).toString(), "test" to true)
    }

    private fun earningJson(e: JSONObject) = e.copy().apply {
        remove("memberId"); put("status", if (Instant.parse(getString("availableAt")).isAfter(s.now())) "pending" else "available")
    }

    /** [pending, available, reserved] in USD minor units. */
    private fun earningsTotals(m: Member): LongArray {
        val mine = earnings.of(m).map(::earningJson)
        val pending = mine.filter { it.str("status") == "pending" }.sumOf { it.getLong("netMinor") }
        val matured = mine.filter { it.str("status") == "available" }.sumOf { it.getLong("netMinor") }
        val out = payouts.filter { it.str("memberId") == m.id && it.str("status") !in setOf("failed", "rejected", "reversed") }
        val reserved = out.filter { it.str("status") in setOf("pending", "approved", "processing") }.sumOf { it.getLong("amountMinor") }
        val reinvested = reinvestments.of(m).sumOf { it.getLong("amountMinor") }
        return longArrayOf(pending, matured - out.sumOf { it.getLong("amountMinor") } - reinvested, reserved)
    }

    private fun payoutJson(p: JSONObject) = p.without("memberId")

    // ---- placements ----

    private fun placementProduct(id: String) = s.catalogue("placements").byId(id)?.let { p ->
        p.copy().put("unit", "CREDIT").put("refundPolicy", "unused_time_floor").put("recoveryFirst", true).put("exclusiveGroup", "profile_visibility")
            .put("categoryField", p.opt("categoryField") ?: JSONObject.NULL).put("onlineLeaseSeconds", if (p.str("kind") == "online_spotlight") 45 else JSONObject.NULL)
    } ?: throw missing("placement product")

    private fun settle(p: JSONObject): JSONObject {
        if (p.str("status") == "active" && !p.instant("expiresAt").isAfter(s.now())) p.put("status", "expired").put("endedAt", p.str("expiresAt"))
        return p
    }

    private fun activePlacement(memberId: String) = placements.map(::settle).firstOrNull { it.str("memberId") == memberId && it.str("status") == "active" }

    private fun placementJson(p: JSONObject) = settle(p).without("memberId")

    /** Keeps an active online-spotlight placement's lease alive while the member sends presence heartbeats. */
    fun presenceHeartbeat(m: Member, expires: Instant) {
        activePlacement(m.id)?.takeIf { it.getJSONObject("product").str("kind") == "online_spotlight" }?.put("onlineLeaseExpiresAt", expires.toString())
    }

    private fun categoryValue(m: Member, field: String) = if (field == "province") m.province else m.goal

    // ---- album access ----

    private fun albumProduct(id: String) = s.catalogue("albumProducts").byId(id)?.copy()
        ?.put("unit", "CREDIT")?.put("refundPolicy", "unused_time_floor")?.put("recoveryFirst", true)?.put("ownerBenefit", "none")
        ?: throw missing("album product")

    private fun settings(ownerId: String) = albumSettings.getOrPut(ownerId) { obj("ownerId" to ownerId, "version" to 0, "enabled" to false, "product" to null) }

    private fun albumRequest(p: JSONObject): JSONObject {
        if (p.str("status") == "pending" && !p.instant("expiresAt").isAfter(s.now())) { p.put("status", "expired"); p.put("version", p.getInt("version") + 1) }
        return p
    }

    private fun grant(g: JSONObject): JSONObject {
        if (g.str("status") == "active" && !g.instant("expiresAt").isAfter(s.now())) g.put("status", "expired").put("endedAt", g.str("expiresAt"))
        return g
    }

    fun activeGrant(ownerId: String, viewerId: String) =
        grants.map(::grant).firstOrNull { it.str("ownerId") == ownerId && it.str("viewerId") == viewerId && it.str("status") == "active" }

    /** Paid album requests in the AlbumRequest shape of me/album-requests. */
    fun paidAlbumRequestSummaries(m: Member) = albumRequests.map(::albumRequest).filter { it.str("ownerId") == m.id || it.str("requesterId") == m.id }.map {
        obj("id" to it.str("albumRequestId"), "ownerId" to it.str("ownerId"), "requesterId" to it.str("requesterId"), "status" to it.str("status"),
            "createdAt" to it.str("createdAt"), "accessMode" to "paid", "paidAgreementId" to it.str("id"))
    }

    private fun endGrant(g: JSONObject, status: String, reason: String) {
        val viewer = s.accounts.members.getValue(g.str("viewerId"))
        val refunded = unusedShare(g.getLong("costCredits"), g.instant("startsAt"), g.instant("expiresAt"))
        val (credited, recovered) = refund(viewer, g.getJSONObject("product").str("fundingBucket"), refunded, "Album access ${status}: unused time")
        g.put("status", status).put("endedAt", s.stamp()).put("reason", reason)
            .put("refundedCredits", refunded).put("creditedCredits", credited).put("recoveryAppliedCredits", recovered)
        s.emit(listOf(g.str("ownerId"), g.str("viewerId")), "album_access.updated", obj("id" to g.str("id"), "ownerId" to g.str("ownerId")))
    }

    // ---- gifts, referrals, bundles ----

    private fun giftProduct(id: String) = s.catalogue("gifts").byId(id)?.copy()?.apply {
        put("recipientBenefit", "recognition_only").put("fundingBucket", "spending").put("unit", "CREDIT").put("active", optBoolean("active", true))
        put("terms", obj("policyVersion" to 1, "quoteLifetimeSeconds" to 120, "delivery" to "immediate_recognition", "receivedGiftsExpire" to false,
            "cancellation" to "before_confirmation", "refundReviewWindowSeconds" to 604_800, "refunds" to "finance_review_non_cash_credit_return", "recipientEarnings" to false))
    } ?: throw missing("gift")

    private val programme get() = catalogue.getJSONObject("referralProgramme").copy().apply {
        put("rewardBucket", "promotional").put("cashable", false).put("policyVersion", 1).put("eligiblePurchaseKind", "credit_package")
            .put("issuedCreditsExpire", false).put("refundPolicy", "any_refund_reverses_reward").put("riskPolicy", "finance_review_after_reversal").put("eligiblePaymentType", "card")
    }

    private fun offersFor(m: Member) = bundleOffers.filter { (_, selected) -> "*" in selected || m.id in selected }.map { it.first }

    private fun claimBlocker(m: Member, offer: JSONObject) = when {
        claims.any { it.str("memberId") == m.id && it.getJSONObject("offer").str("id") == offer.str("id") } -> "promotional_already_claimed"
        offer.instant("startsAt").isAfter(s.now()) -> "promotional_offer_not_started"
        !offer.instant("endsAt").isAfter(s.now()) -> "promotional_offer_unavailable"
        m.recovery > 0 -> "credit_recovery_required"
        else -> null
    }

    private val reinvestPolicy get() = catalogue.getJSONObject("reinvestmentPolicy").copy().apply {
        put("reversalTreatment", "revoke_promotional_no_cash_return").put("outputBucket", "reinvestment_promotional").put("outputUnit", "CREDIT").put("cashable", false).put("placementOnly", true)
    }

    private fun googleProducts() = s.catalogue("products").filter { it.has("googleProductId") }.map {
        val subs = it.str("kind") == "membership"
        obj("id" to it.str("id"), "productId" to it.str("googleProductId"), "productType" to (if (subs) "subs" else "inapp"),
            "basePlanId" to (if (subs) "monthly" else null), "offerId" to null)
    }

    private fun routes() {
        s.route("GET", "me/wallet") { r -> walletJson(r.me) }
        for (path in listOf("commerce/catalogue", "catalogue")) s.route("GET", path) { r ->
            obj("enabled" to true, "sandbox" to true, "products" to arr(s.catalogue("products").map { p ->
                val held = p.optJSONArray("entitlements").strings().any { s.accounts.entitled(r.me, it) }
                p.copy().apply { remove("googleProductId"); put("eligible", !held); put("eligibilityReason", if (held) "already_active" else null) }
            }))
        }
        for (path in listOf("commerce/entitlements", "me/entitlements")) s.route("GET", path) { r ->
            obj("items" to arr(r.me.entitlements.map {
                obj("id" to it.str("id"), "capability" to it.str("capability"), "startsAt" to it.str("startsAt"),
                    "expiresAt" to it.str("expiresAt"), "active" to it.instant("expiresAt").isAfter(s.now()))
            }))
        }
        for (path in listOf("commerce/purchases", "me/purchases")) s.route("GET", path) { r -> arr(purchases[r.me.id].orEmpty()) }
        for (path in listOf("commerce/boosts", "me/boosts")) s.route("GET", path) { r ->
            obj("items" to arr(placements.of(r.me).map(::settle).map {
                obj("id" to it.str("id"), "label" to it.getJSONObject("product").str("name"), "status" to it.str("status"),
                    "startsAt" to it.str("startsAt"), "expiresAt" to it.str("expiresAt"), "paidPlacement" to true)
            }))
        }
        s.route("GET", "me/subscriptions") { r -> obj("enabled" to true, "sandbox" to true, "items" to arr(subscriptions[r.me.id].orEmpty())) }
        s.route("GET", "payments/providers") { arr(listOf("google_play")) }
        s.route("GET", "billing/stripe/purchases") { JSONArray() }
        s.route("GET", "billing/google/configuration") { r ->
            obj("enabled" to true, "packageName" to "com.melvito.android",
                "obfuscatedAccountId" to UUID.nameUUIDFromBytes(r.me.id.toByteArray()).toString().replace("-", ""), "products" to arr(googleProducts()))
        }
        s.route("POST", "billing/google/verify") { r ->
            val productId = r.need("productId"); r.need("purchaseToken")
            if (googleProducts().none { it.str("productId") == productId }) throw Fail(422, "unknown_product", "This store product is not offered.")
            // The stand-in cannot ask Google Play about a purchase, so every purchase stays unverified.
            obj("purchaseId" to null, "status" to "rejected", "acknowledged" to false, "consumed" to false, "productId" to productId,
                "message" to "This server cannot verify Google Play purchases.", "createdAt" to s.stamp())
                .also { storeAttempts.getOrPut(r.me.id) { mutableListOf() }.add(0, it) }
        }
        s.route("GET", "billing/google/purchases") { r -> arr(storeAttempts[r.me.id].orEmpty()) }

        // Earnings and payouts
        s.route("GET", "me/earnings") { r ->
            val t = earningsTotals(r.me)
            obj("currency" to "USD", "enabled" to true, "test" to true, "earningEnabled" to true, "payoutEnabled" to true,
                "pendingMinor" to t[0], "availableMinor" to t[1], "reservedMinor" to t[2], "recoveryMinor" to 0, "message" to null, "policy" to policy,
                "items" to arr(earnings.of(r.me).map(::earningJson).reversed()),
                "balances" to arr(listOf(obj("currency" to "USD", "unit" to "TEST_USD_MINOR", "pendingMinor" to t[0], "availableMinor" to t[1], "reservedMinor" to t[2], "recoveryMinor" to 0))))
        }
        s.route("GET", "me/payouts") { r -> obj("enabled" to true, "items" to arr(payouts.of(r.me).map(::payoutJson).reversed())) }
        s.route("POST", "me/payouts/quote") { r ->
            val amount = r.long("amountMinor")
            val p = policy
            if (amount < p.getLong("minimumPayoutMinor")) throw Fail(422, "payout_below_minimum", "The minimum withdrawal is ${p.getLong("minimumPayoutMinor")} minor units.")
            if (amount > earningsTotals(r.me)[1]) throw Fail(409, "insufficient_earnings", "This is more than your available earnings.")
            val fee = p.getLong("payoutFeeMinor")
            quote("payout", r.me, 600, obj("currency" to "USD", "amountMinor" to amount, "feeMinor" to fee, "netMinor" to amount - fee,
                "policyVersion" to p.getInt("version"), "destinationLabel" to "Sandbox bank account ••${r.me.id.takeLast(2)}",
                "reviewableAt" to s.now().plusSeconds(p.getLong("payoutDelaySeconds")).toString()))
        }
        s.route("POST", "me/payouts") { r ->
            val q = takeQuote("payout", r.me, r.need("quoteId"), "payout_quote_expired")
            if (q.getInt("policyVersion") != policy.getInt("version")) throw Fail(409, "payout_terms_changed", "The withdrawal terms changed.")
            if (q.getLong("amountMinor") > earningsTotals(r.me)[1]) throw Fail(409, "insufficient_earnings", "This is more than your available earnings.")
            forget(q)
            val payout = obj("id" to s.nextId("payout"), "memberId" to r.me.id, "currency" to "USD", "status" to "pending", "amountMinor" to q.getLong("amountMinor"),
                "feeMinor" to q.getLong("feeMinor"), "netMinor" to q.getLong("netMinor"), "destinationLabel" to q.str("destinationLabel"),
                "createdAt" to s.stamp(), "reviewableAt" to q.str("reviewableAt"), "settledAt" to null, "reason" to null, "test" to true)
            payouts += payout
            payoutJson(payout)
        }

        // Gifts
        s.route("GET", "gifts/catalogue") {
            obj("cashable" to false, "enabled" to true, "message" to null, "items" to arr(s.catalogue("gifts").map { giftProduct(it.str("id")) }))
        }
        s.route("GET", "me/gifts/preferences") { r -> obj("acceptGifts" to r.me.acceptGifts) }
        s.route("PATCH", "me/gifts/preferences") { r -> r.me.acceptGifts = r.body.optBoolean("acceptGifts", r.me.acceptGifts); obj("acceptGifts" to r.me.acceptGifts) }
        s.route("GET", "me/gifts") { r -> obj("items" to arr(gifts.filter { r.me.id == it.str("senderId") || r.me.id == it.str("recipientId") }.reversed())) }
        s.route("POST", "gifts/quote") { r ->
            val c = s.chat.conversationFor(r.me, r.need("conversationId"))
            val recipient = s.accounts.visible(r.me, c.other(r.me.id))
            if (!recipient.acceptGifts) throw Fail(409, "gifts_not_accepted", "${recipient.name} does not accept gifts.")
            val product = giftProduct(r.need("giftId"))
            if (!product.getBoolean("active")) throw Fail(409, "gift_unavailable", "This gift is not available.")
            quote("gift", r.me, 120, obj("conversationId" to c.id, "payerId" to r.me.id, "recipientId" to recipient.id, "product" to product,
                "costCredits" to product.getLong("credits"), "availableCredits" to r.me.spending, "cashable" to false))
        }
        s.route("POST", "gifts") { r ->
            r.consent("termsAccepted")
            val q = takeQuote("gift", r.me, r.need("quoteId"), "gift_quote_expired")
            val product = q.getJSONObject("product")
            if (giftProduct(product.str("id")).getInt("version") != product.getInt("version")) throw Fail(409, "gift_terms_changed", "The gift terms changed.")
            val recipient = s.accounts.visible(r.me, q.str("recipientId"))
            if (!recipient.acceptGifts) throw Fail(409, "gifts_not_accepted", "${recipient.name} does not accept gifts.")
            move(r.me, "spending", -q.getLong("costCredits"), "gift", "Gift: ${product.str("name")} to ${recipient.name}")
            forget(q)
            val receipt = obj("id" to s.nextId("gift"), "conversationId" to q.str("conversationId"), "senderId" to r.me.id, "recipientId" to recipient.id,
                "product" to product, "costCredits" to q.getLong("costCredits"), "status" to "sent", "createdAt" to s.stamp(), "cashable" to false, "refundStatus" to null)
            gifts += receipt
            s.accounts.notify(recipient, "gift", "${r.me.name} sent you a gift", product.str("name"))
            s.emit(listOf(recipient.id, r.me.id), "gift.received", obj("id" to receipt.str("id"), "conversationId" to q.str("conversationId"), "senderId" to r.me.id))
            receipt
        }
        s.route("GET", "gifts/{id}/refund-request") { r ->
            giftRefunds.firstOrNull { it.str("giftId") == r["id"] && it.str("memberId") == r.me.id }?.copy()?.apply { remove("memberId") }
                ?: throw Fail(404, "not_found", "No review was requested for this gift.")
        }
        s.route("POST", "gifts/{id}/refund-request") { r ->
            val gift = gifts.firstOrNull { it.str("id") == r["id"] && it.str("senderId") == r.me.id } ?: throw missing("gift")
            val reason = r.text("reason").trim()
            if (reason.length !in 10..1000) throw Fail(422, "invalid_reason", "Give a reason of 10 to 1,000 characters.")
            if (giftRefunds.any { it.str("giftId") == gift.str("id") }) throw Fail(409, "gift_review_exists", "A review was already requested.")
            val deadline = gift.instant("createdAt").plusSeconds(604_800)
            if (!deadline.isAfter(s.now())) throw Fail(409, "gift_review_window_closed", "The review window for this gift has closed.")
            val refund = obj("id" to s.nextId("giftreview"), "memberId" to r.me.id, "giftId" to gift.str("id"), "status" to "pending", "version" to 1,
                "reason" to reason, "reviewReason" to null, "createdAt" to s.stamp(), "reviewedAt" to null, "requestDeadline" to deadline.toString(), "refund" to null)
            giftRefunds += refund
            gift.put("refundStatus", "requested")
            refund.without("memberId")
        }

        // Placements
        s.route("GET", "placements/catalogue") { r ->
            obj("enabled" to true, "message" to null, "current" to activePlacement(r.me.id)?.let(::placementJson),
                "items" to arr(s.catalogue("placements").map { placementProduct(it.str("id")) }))
        }
        s.route("GET", "me/placements") { r -> obj("enabled" to true, "items" to arr(placements.of(r.me).map(::placementJson).reversed())) }
        s.route("GET", "profiles/placements") { r ->
            val kind = r.query["kind"].orEmpty()
            if (kind !in setOf("boost", "featured", "online_spotlight", "category_priority")) throw Fail(422, "invalid_kind", "Unknown placement kind.")
            val eligible = s.accounts.discover(r.me, r.query - "kind").associateBy { it.id }
            val items = placements.map(::settle).filter { p ->
                val product = p.getJSONObject("product")
                val owner = eligible[p.str("memberId")]
                p.str("status") == "active" && product.str("kind") == kind && owner != null &&
                    (kind != "online_spotlight" || p.optString("onlineLeaseExpiresAt").let { it.isNotEmpty() && it != "null" && Instant.parse(it).isAfter(s.now()) }) &&
                    (kind != "category_priority" || p.getJSONObject("category").let { c ->
                        val filter = r.query[if (c.str("field") == "province") "province" else "goal"].orEmpty()
                        filter.isBlank() || filter == "all" || filter.equals(c.str("value"), true)
                    })
            }.map { p ->
                obj("placement" to obj("paidPlacement" to true, "label" to "paid_placement", "kind" to kind, "id" to p.str("id"), "expiresAt" to p.str("expiresAt")),
                    "profile" to s.accounts.profileJson(eligible.getValue(p.str("memberId")), r.me))
            }
            obj("compatibilityUnaffected" to true, "evaluatedAt" to s.stamp(), "enabled" to true, "items" to arr(items))
        }
        s.route("POST", "placements/quote") { r ->
            val product = placementProduct(r.need("productId"))
            if (!product.getBoolean("active")) throw Fail(409, "placement_unavailable", "This placement is not available.")
            if (r.me.recovery > 0) throw Fail(409, "credit_recovery_required", "Settle your credit recovery first.")
            val field = product.optString("categoryField").takeIf { it.isNotEmpty() && it != "null" }
            val category = field?.let { f -> categoryValue(r.me, f).ifBlank { throw Fail(422, "category_required", "Add your $f to your profile first.") }.let { obj("field" to f, "value" to it) } }
            quote("placement", r.me, 120, obj("paidPlacement" to true, "cashable" to false, "product" to product, "category" to category,
                "costCredits" to product.getLong("credits"), "availableCredits" to balance(r.me, product.str("fundingBucket")), "publisherId" to r.me.id,
                "onlineLeaseExpiresAt" to null))
        }
        s.route("POST", "placements") { r ->
            r.consent("paidPlacementAccepted")
            val q = takeQuote("placement", r.me, r.need("quoteId"), "placement_quote_expired")
            val product = q.getJSONObject("product")
            if (placementProduct(product.str("id")).getInt("version") != product.getInt("version")) throw Fail(409, "placement_terms_changed", "The placement terms changed.")
            if (product.str("kind") == "online_spotlight" && !r.flag("onlinePresenceAccepted")) throw Fail(422, "presence_consent_required", "Online spotlight needs your presence consent.")
            val category = q.optJSONObject("category")
            if (category != null && categoryValue(r.me, category.str("field")) != category.str("value")) throw Fail(409, "placement_scope_changed", "Your profile changed since the quote.")
            if (r.me.recovery > 0) throw Fail(409, "credit_recovery_required", "Settle your credit recovery first.")
            if (activePlacement(r.me.id) != null) throw Fail(409, "placement_active", "You already have an active placement.")
            move(r.me, product.str("fundingBucket"), -product.getLong("credits"), "placement", "Placement: ${product.str("name")}")
            forget(q)
            val start = s.now()
            val placement = obj("id" to s.nextId("placement"), "memberId" to r.me.id, "paidPlacement" to true, "cashable" to false, "product" to product, "status" to "active",
                "costCredits" to product.getLong("credits"), "refundedCredits" to 0, "creditedCredits" to 0, "recoveryAppliedCredits" to 0, "category" to category,
                "startsAt" to start.toString(), "expiresAt" to start.plusSeconds(product.getLong("durationSeconds")).toString(), "endedAt" to null, "reason" to null,
                "onlineLeaseExpiresAt" to (if (product.str("kind") == "online_spotlight") start.plusSeconds(45).toString() else null))
            placements += placement
            placementJson(placement)
        }
        s.route("POST", "placements/{id}/cancel") { r ->
            val p = placements.map(::settle).firstOrNull { it.str("id") == r["id"] && it.str("memberId") == r.me.id } ?: throw missing("placement")
            if (p.str("status") != "active") throw Fail(409, "placement_closed", "This placement has already ended.")
            val product = p.getJSONObject("product")
            val refunded = unusedShare(p.getLong("costCredits"), p.instant("startsAt"), p.instant("expiresAt"))
            val (credited, recovered) = refund(r.me, product.str("fundingBucket"), refunded, "Placement cancelled: unused time")
            p.put("status", "cancelled").put("endedAt", s.stamp()).put("reason", "member_cancelled")
                .put("refundedCredits", refunded).put("creditedCredits", credited).put("recoveryAppliedCredits", recovered)
            placementJson(p)
        }

        // Paid album access
        s.route("GET", "album-access/catalogue") {
            obj("enabled" to true, "items" to arr(s.catalogue("albumProducts").map { albumProduct(it.str("id")) }))
        }
        s.route("GET", "me/album-access/settings") { r -> settings(r.me.id) }
        s.route("PATCH", "me/album-access/settings") { r ->
            val current = settings(r.me.id)
            if (r.long("expectedVersion") != current.getLong("version")) throw Fail(409, "album_terms_changed", "Your album settings changed. Reload them.")
            val enabled = r.flag("enabled")
            val product = r.text("productId").takeIf { it.isNotEmpty() }?.let(::albumProduct)
            if (enabled) {
                r.consent("paidAccessAccepted")
                if (product == null || !product.getBoolean("active")) throw Fail(422, "product_required", "Choose an offer.")
                if (r.body.optInt("expectedProductVersion") != product.getInt("version")) throw Fail(409, "album_terms_changed", "The offer terms changed.")
            }
            current.put("version", current.getInt("version") + 1).put("enabled", enabled).put("product", product ?: JSONObject.NULL)
        }
        s.route("GET", "me/album-access/requests") { r ->
            obj("evaluatedAt" to s.stamp(), "items" to arr(albumRequests.map(::albumRequest).filter { it.str("ownerId") == r.me.id || it.str("requesterId") == r.me.id }.reversed()))
        }
        s.route("GET", "me/album-access") { r ->
            obj("evaluatedAt" to s.stamp(), "enabled" to true, "items" to arr(grants.map(::grant).of(r.me, "viewerId").reversed()))
        }
        s.route("GET", "profiles/{ownerId}/album-access") { r ->
            val owner = s.accounts.visible(r.me, r["ownerId"])
            val current = activeGrant(owner.id, r.me.id)
            val mode = when {
                owner.id == r.me.id -> "owner"
                s.chat.freeAccess(owner.id, r.me.id) -> "free"
                current != null -> "paid"
                else -> "locked"
            }
            obj("evaluatedAt" to s.stamp(), "enabled" to true, "ownerId" to owner.id, "offer" to settings(owner.id),
                "request" to albumRequests.map(::albumRequest).lastOrNull { it.str("ownerId") == owner.id && it.str("requesterId") == r.me.id },
                "currentGrant" to current, "access" to obj("mode" to mode, "eligible" to (mode != "locked"), "expiresAt" to current?.str("expiresAt"), "evaluatedAt" to s.stamp()))
        }
        s.route("POST", "profiles/{ownerId}/album-access/requests") { r ->
            val owner = s.accounts.visible(r.me, r["ownerId"])
            if (owner.id == r.me.id) throw Fail(422, "invalid_request", "This is your own album.")
            r.consent("paidAccessAccepted")
            val offer = settings(owner.id)
            val product = offer.optJSONObject("product")
            if (!offer.getBoolean("enabled") || product == null || r.long("offerVersion") != offer.getLong("version") || r.long("productVersion") != product.getLong("version"))
                throw Fail(409, "album_terms_changed", "The album offer changed.")
            if (activeGrant(owner.id, r.me.id) != null) throw Fail(409, "album_access_active", "You already have access.")
            if (s.chat.freeAccess(owner.id, r.me.id, setOf("pending", "approved"))) throw Fail(409, "free_album_request_exists", "You already have free access.")
            if (albumRequests.map(::albumRequest).any { it.str("ownerId") == owner.id && it.str("requesterId") == r.me.id && it.str("status") in setOf("pending", "approved") })
                throw Fail(409, "album_request_exists", "You already asked for access.")
            val request = obj("id" to s.nextId("agreement"), "albumRequestId" to s.nextId("albumreq"), "ownerId" to owner.id, "requesterId" to r.me.id,
                "ownerName" to owner.name, "requesterName" to r.me.name, "version" to 1, "offerVersion" to offer.getInt("version"), "product" to product,
                "status" to "pending", "createdAt" to s.stamp(), "expiresAt" to s.now().plusSeconds(product.getLong("requestValiditySeconds")).toString(), "grantId" to null)
            albumRequests += request
            s.accounts.notify(owner, "album_request", "${r.me.name} asked for paid album access", product.str("name"))
            s.emit(listOf(owner.id), "album_access.updated", obj("id" to request.str("id"), "ownerId" to owner.id))
            request
        }
        s.route("POST", "album-access/requests/{id}/review") { r ->
            val request = albumRequests.map(::albumRequest).firstOrNull { it.str("id") == r["id"] && it.str("ownerId") == r.me.id } ?: throw missing("request")
            if (r.long("expectedVersion") != request.getLong("version")) throw Fail(409, "album_request_changed", "This request changed. Reload it.")
            val decision = r.need("decision")
            val status = request.str("status")
            val grant = request.optString("grantId").let { id -> grants.map(::grant).firstOrNull { it.str("id") == id } }
            when {
                decision == "approved" && status == "pending" -> r.consent("paidAccessAccepted")
                decision == "declined" && status == "pending" -> Unit
                decision == "revoked" && (status == "approved" || grant?.str("status") == "active") -> grant?.takeIf { it.str("status") == "active" }?.let { endGrant(it, "revoked", "owner_revoked") }
                else -> throw Fail(409, "album_request_closed", "This request can no longer be $decision.")
            }
            request.put("status", decision).put("version", request.getInt("version") + 1)
            s.accounts.members[request.str("requesterId")]?.let { s.accounts.notify(it, "album_request", "${r.me.name} $decision your album request", "") }
            s.emit(listOf(request.str("requesterId"), r.me.id), "album_access.updated", obj("id" to request.str("id"), "ownerId" to r.me.id))
            request
        }
        s.route("POST", "album-access/quote") { r ->
            val request = albumRequests.map(::albumRequest).firstOrNull { it.str("id") == r.need("agreementId") && it.str("requesterId") == r.me.id }
                ?: throw missing("agreement")
            if (request.str("status") != "approved" || !request.isNull("grantId")) throw Fail(409, "album_request_closed", "This agreement is not open for purchase.")
            val product = request.getJSONObject("product")
            quote("album", r.me, 120, obj("cashable" to false, "ownerEarningsCredits" to 0, "product" to product, "costCredits" to product.getLong("credits"),
                "availableCredits" to balance(r.me, product.str("fundingBucket")), "evaluatedAt" to s.stamp(), "agreementId" to request.str("id"),
                "ownerId" to request.str("ownerId"), "viewerId" to r.me.id))
        }
        s.route("POST", "album-access") { r ->
            r.consent("paidAccessAccepted")
            val q = takeQuote("album", r.me, r.need("quoteId"), "album_quote_expired")
            val request = albumRequests.map(::albumRequest).first { it.str("id") == q.str("agreementId") }
            if (request.str("status") != "approved" || !request.isNull("grantId")) throw Fail(409, "album_request_closed", "This agreement is no longer open.")
            val product = q.getJSONObject("product")
            if (albumProduct(product.str("id")).getInt("version") != product.getInt("version")) throw Fail(409, "album_terms_changed", "The offer terms changed.")
            if (r.me.recovery > 0) throw Fail(409, "credit_recovery_required", "Settle your credit recovery first.")
            move(r.me, product.str("fundingBucket"), -product.getLong("credits"), "album_access", "Album access: ${product.str("name")}")
            forget(q)
            val start = s.now()
            val grant = obj("id" to s.nextId("grant"), "agreementId" to request.str("id"), "quoteId" to q.str("quoteId"), "ownerId" to request.str("ownerId"),
                "viewerId" to r.me.id, "product" to product, "costCredits" to product.getLong("credits"), "refundedCredits" to 0, "creditedCredits" to 0,
                "recoveryAppliedCredits" to 0, "cashable" to false, "ownerEarningsCredits" to 0, "status" to "active", "startsAt" to start.toString(),
                "expiresAt" to start.plusSeconds(product.getLong("durationSeconds")).toString(), "endedAt" to null, "reason" to null, "refundPending" to false)
            grants += grant
            request.put("status", "fulfilled").put("grantId", grant.str("id")).put("version", request.getInt("version") + 1)
            s.emit(listOf(request.str("ownerId"), r.me.id), "album_access.updated", obj("id" to grant.str("id"), "ownerId" to request.str("ownerId")))
            grant
        }
        s.route("POST", "album-access/{grantId}/cancel") { r ->
            val g = grants.map(::grant).firstOrNull { it.str("id") == r["grantId"] && it.str("viewerId") == r.me.id } ?: throw missing("access")
            if (g.str("status") != "active") throw Fail(409, "album_access_closed", "This access has already ended.")
            endGrant(g, "cancelled", "viewer_cancelled")
            g
        }

        // Restricted credits: reinvestment and bundles
        s.route("GET", "me/earnings/reinvestment") { r ->
            val p = reinvestPolicy
            obj("currency" to p.str("currency"), "unit" to "TEST_${p.str("currency")}_MINOR", "test" to true, "policy" to p, "enabled" to p.getBoolean("active"),
                "eligibleAvailableMinor" to maxOf(0, earningsTotals(r.me)[1]), "evaluatedAt" to s.stamp(),
                "items" to arr(reinvestments.of(r.me).map { it.without("memberId") }.reversed()))
        }
        s.route("POST", "me/earnings/reinvestment/quote") { r ->
            val p = reinvestPolicy
            val amount = r.long("amountMinor")
            if (r.long("expectedPolicyVersion") != p.getLong("version") || !p.getBoolean("active")) throw Fail(409, "reinvestment_policy_changed", "The conversion terms changed.")
            if (amount !in p.getLong("minimumMinor")..p.getLong("maximumMinor")) throw Fail(422, "invalid_amount", "Choose an amount within the displayed limits.")
            if (amount > earningsTotals(r.me)[1]) throw Fail(409, "insufficient_earnings", "This is more than your available earnings.")
            val gross = amount * p.getLong("numeratorCredits") / p.getLong("denominatorMinor")
            val recovery = minOf(r.me.recovery, gross)
            quote("reinvestment", r.me, 300, obj("amountMinor" to amount, "promotionalCredits" to gross, "creditedPromotionalCredits" to gross - recovery,
                "recoveryAppliedCredits" to recovery, "currency" to p.str("currency"), "unit" to "TEST_${p.str("currency")}_MINOR", "test" to true,
                "policy" to p, "clientOwnerId" to null))
        }
        s.route("POST", "me/earnings/reinvestments") { r ->
            r.consent("noncashTermsAccepted")
            val q = takeQuote("reinvestment", r.me, r.need("quoteId"), "reinvestment_quote_expired")
            if (q.getJSONObject("policy").getInt("version") != reinvestPolicy.getInt("version")) throw Fail(409, "reinvestment_policy_changed", "The conversion terms changed.")
            if (q.getLong("recoveryAppliedCredits") != minOf(r.me.recovery, q.getLong("promotionalCredits"))) throw Fail(409, "reinvestment_recovery_changed", "Your credit recovery changed.")
            if (q.getLong("amountMinor") > earningsTotals(r.me)[1]) throw Fail(409, "earnings_source_untraced", "These earnings are no longer available.")
            forget(q)
            r.me.recovery -= q.getLong("recoveryAppliedCredits")
            move(r.me, "reinvestment_promotional", q.getLong("creditedPromotionalCredits"), "reinvestment", "Earnings converted to placement credits")
            val record = q.copy().apply {
                remove("expiresAt"); remove("clientOwnerId")
                put("id", s.nextId("reinvest")).put("memberId", r.me.id).put("requestId", r.need("requestId")).put("cashable", false).put("status", "converted")
                    .put("revokedCredits", 0).put("sourceReversed", false).put("recoveryCredits", q.getLong("recoveryAppliedCredits")).put("createdAt", s.stamp())
            }
            reinvestments += record
            record.without("memberId")
        }
        s.route("GET", "me/promotional-bundles") { r ->
            obj("enabled" to true, "availableBundleCredits" to r.me.bundle, "evaluatedAt" to s.stamp(),
                "offers" to arr(offersFor(r.me).map { o ->
                    val blocker = claimBlocker(r.me, o)
                    obj("offer" to o, "selectionExpiresAt" to o.str("endsAt"), "claimable" to (blocker == null), "reasonCode" to blocker)
                }),
                "claims" to arr(claims.of(r.me).map { it.without("memberId") }))
        }
        s.route("POST", "me/promotional-bundles/quote") { r ->
            val offer = offersFor(r.me).firstOrNull { it.str("id") == r.need("bundleId") } ?: throw Fail(409, "promotional_offer_unavailable", "This offer is not available to you.")
            if (r.long("expectedBundleVersion") != offer.getLong("version")) throw Fail(409, "promotional_terms_changed", "The offer terms changed.")
            claimBlocker(r.me, offer)?.let { throw Fail(409, it, "This offer cannot be claimed now.") }
            quote("bundle", r.me, 300, obj("offer" to offer, "clientOwnerId" to null))
        }
        s.route("POST", "me/promotional-bundles/claims") { r ->
            r.consent("noncashTermsAccepted")
            val q = takeQuote("bundle", r.me, r.need("quoteId"), "promotional_quote_expired")
            val offer = offersFor(r.me).firstOrNull { it.str("id") == q.getJSONObject("offer").str("id") } ?: throw Fail(409, "promotional_offer_unavailable", "This offer is no longer available.")
            if (offer.getInt("version") != q.getJSONObject("offer").getInt("version")) throw Fail(409, "promotional_terms_changed", "The offer terms changed.")
            claimBlocker(r.me, offer)?.let { throw Fail(409, it, "This offer cannot be claimed now.") }
            forget(q)
            move(r.me, "bundle_promotional", offer.getLong("promotionalCredits"), "bundle", "Award: ${offer.str("name")}")
            val claim = obj("id" to s.nextId("claim"), "memberId" to r.me.id, "quoteId" to q.str("quoteId"), "requestId" to r.need("requestId"), "offer" to offer,
                "promotionalCredits" to offer.getLong("promotionalCredits"), "unit" to "CREDIT", "fundingBucket" to "bundle_promotional", "cashable" to false,
                "issuedCreditsExpire" to false, "createdAt" to s.stamp())
            claims += claim
            claim.without("memberId")
        }

        // Referrals
        s.route("GET", "me/referrals") { r ->
            obj("enabled" to true, "code" to referralCodes.entries.firstOrNull { it.value == r.me.id }?.key, "programme" to programme,
                "claimed" to referrals.any { it.str("referredId") == r.me.id }, "message" to null, "cashable" to false,
                "items" to arr(referrals.of(r.me, "referrerId").map { it.without("referrerId", "referredId") }))
        }
        s.route("POST", "me/referrals/code") { r ->
            val code = referralCodes.entries.firstOrNull { it.value == r.me.id }?.key
                ?: ("REF" + UUID.randomUUID().toString().replace("-", "").take(21).uppercase()).also { referralCodes[it] = r.me.id }
            obj("code" to code, "cashable" to false)
        }
        s.route("POST", "me/referrals/claim") { r ->
            val p = programme
            r.consent("termsAccepted")
            if (r.text("expectedProgrammeId") != p.str("id") || r.body.optInt("expectedProgrammeVersion") != p.getInt("version"))
                throw Fail(409, "referral_terms_changed", "The referral terms changed.")
            val referrer = referralCodes[r.need("code").uppercase()] ?: throw Fail(404, "referral_code_not_found", "This referral code is not valid.")
            if (referrer == r.me.id) throw Fail(422, "own_referral_code", "You cannot use your own code.")
            if (referrals.any { it.str("referredId") == r.me.id }) throw Fail(409, "referral_already_claimed", "You already used a referral code.")
            if (referrals.count { it.str("referrerId") == referrer } >= p.getInt("maxReferralsPerReferrer")) throw Fail(409, "referral_limit_reached", "This code has been used too often.")
            val record = obj("id" to s.nextId("referral"), "referrerId" to referrer, "referredId" to r.me.id, "status" to "pending",
                "promotionalRewardCredits" to 0, "plannedRewardCredits" to p.getLong("promotionalRewardCredits"), "createdAt" to s.stamp(),
                "expiresAt" to s.now().plusSeconds(p.getLong("claimWindowSeconds")).toString(), "version" to 1, "test" to true)
            referrals += record
            s.accounts.members[referrer]?.let { s.accounts.notify(it, "referral", "${r.me.name} used your referral code", "The reward follows their first qualifying purchase.") }
            obj("status" to "pending", "id" to record.str("id"))
        }
    }
}

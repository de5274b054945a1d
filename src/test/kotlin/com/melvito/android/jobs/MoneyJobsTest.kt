/*
 * Exercises the app's money screens (wallet, Google Play purchases, memberships, referrals, gifts,
 * payouts, placements, conversions and bundle claims) under Robolectric through the AppDriver
 * rule, with one server started for the class. Results are confirmed on the server either through
 * asMember calls, whose "data" object the data helper extracts, or directly through
 * AppDriver.server.accounts. tapWhileServerDown makes a single request fail by going offline
 * around one tap and always going back online. Each recovery path (Try again, a status check or
 * Refresh) is then driven with the phone online. The gift review dialog is driven through
 * semantics actions and hand-ticked clocks rather than the tap helpers.
 */
package com.melvito.android.jobs

import android.os.Looper
import java.time.Duration
import java.time.Instant
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.performClick
import androidx.work.WorkManager
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.melvito.android.AppDriver
import com.melvito.android.TtmApplication
import com.melvito.android.billing.PlayBillingCoordinator
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Jobs J36–J43: wallet, Google Play, memberships, referrals, gifts, earnings, placements, restricted credits. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class MoneyJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    /**
     * JUnit 4 creates a fresh test instance, and so a fresh driver, for each test method.
     */
    @get:Rule val phone = AppDriver()

    /** Fails with the screen unless every one of [texts] is visible on it. */
    private fun see(vararg texts: String) {
        val screen = phone.screenText()
        // The screen is read once, so every text is checked against the same snapshot, and the
        // first missing one fails.
        texts.forEach { assertTrue("\"$it\" is not on the screen:\n$screen", it in screen) }
    }

    /**
     * Runs ten rounds that each advance the main looper and the Compose clock by 50 ms, 500 ms in
     * all. Advancing both lets posted work and recomposition move forward without waiting for
     * idle.
     */
    private fun tickClocks() = repeat(10) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        phone.compose.mainClock.advanceTimeBy(50)
    }

    /** Taps [text] while the phone is offline, so the request it sends fails once and stays unfinished. */
    private fun tapWhileServerDown(text: String) {
        phone.offline()
        // finally restores the network even if the tap throws, so later steps never run offline by
        // accident.
        try { phone.tap(text) } finally { phone.online() }
    }

    /**
     * Throws JSONException when the response has no "data" object, for example on an error body.
     */
    private fun data(answer: String) = JSONObject(answer).getJSONObject("data")

    @Test
    fun j36_walletBalanceCatalogueEntitlementsPurchasesBoosts() {
        // Alice bought a boost earlier.
        val quote = data(phone.asMember("alice@example.com", "alice-pass-1", "POST", "placements/quote", """{"productId":"boost-hour"}""")).getString("quoteId")
        // The placement is bought from the quote just made, with paid placement accepted, before
        // Alice signs in, so the wallet shows it on first load.
        phone.asMember("alice@example.com", "alice-pass-1", "POST", "placements", """{"quoteId":"$quote","paidPlacementAccepted":true,"requestId":"j36"}""")
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Wallet")
        // The spending balance is read from the server's members map when the check runs rather
        // than fixed. getValue throws if mem-alice is missing.
        see("Spending credits: ${AppDriver.server.accounts.members.getValue("mem-alice").spending}", "Promotional credits: 40", "Placement: One-hour boost")
        // Each scrollTo comes before the see for texts further down, since see checks only what
        // screenText reports.
        phone.scrollTo("already_active")
        see("Plus membership", "already_active")
        phone.scrollTo("advanced_search")
        see("Your memberships", "advanced_search", "Active")
        phone.scrollTo("completed · 19.99 USD")
        see("Purchases", "500 credits")
        phone.scrollTo("Paid placement")
        see("Boosts", "One-hour boost", "active · Paid placement")
    }

    @Test
    fun j37_googlePlayOffersBuyRestoreAndPendingVerification() {
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap("Wallet")
        phone.scrollTo("Restore purchases")
        // The stand-in store sells nothing: no offers, and the store says so.
        see("Google Play purchases", "The store is not available right now.")
        phone.tap("Restore purchases")
        // Test code alone makes a purchase arrive (pending) through the listener the app gave the store.
        val billing = (RuntimeEnvironment.getApplication() as TtmApplication).container.billing
        // Reads the private field "client" by reflection, so renaming that field in
        // PlayBillingCoordinator makes this test fail at run time.
        val store = PlayBillingCoordinator::class.java.getDeclaredField("client").apply { isAccessible = true }.get(billing) as BillingClient
        // The account id comes from the server's configuration for Dara, so the simulated purchase
        // is tied to her account.
        val account = data(phone.asMember("dara@example.com", "dara-pass-1", "GET", "billing/google/configuration")).getString("obfuscatedAccountId")
        val purchase = Purchase("""{"productId":"credits_100","purchaseToken":"j37-token","purchaseState":2,"obfuscatedAccountId":"$account"}""", "sig")
        // The listener is called on the UI thread, as the billing library calls it, with a
        // BillingResult built from defaults.
        phone.compose.runOnUiThread { store.purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().build(), listOf(purchase)) }
        phone.settle()
        see("The purchase could not be verified.")
        // The receipt is kept and its worker verifies it again later.
        val work = WorkManager.getInstance(RuntimeEnvironment.getApplication()).getWorkInfosForUniqueWork("ttm-purchase-verification").get()
        // Exactly one unique work entry named "ttm-purchase-verification" must exist after the
        // failed verification.
        assertEquals(1, work.size)
        // The device reports its network, which the worker waits for.
        phone.networkConnected()
        phone.waitSeconds(3.0)
        val attempts = phone.asMember("dara@example.com", "dara-pass-1", "GET", "billing/google/purchases")
        // Dara's purchase list must hold two entries once the worker has had three seconds with
        // the network reported.
        assertEquals(2, JSONObject(attempts).getJSONArray("data").length())
        phone.tap("Restore purchases")
        phone.scrollTo("credits_100")
        see("credits_100", "rejected", "This server cannot verify Google Play purchases.")
    }

    @Test
    fun j38_membershipsAndSubscriptionsStatus() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Wallet")
        phone.tap("Memberships")
        see("Subscriptions", "Status: active", "Billing period")
    }

    @Test
    fun j39_referralCodeCreateAndClaim() {
        val ellisCode = data(phone.asMember("ellis@example.com", "ellis-pass-1", "POST", "me/referrals/code")).getString("code")
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap("Wallet")
        phone.tap("Referrals")
        phone.tap("Show my referral code")
        val daraCode = data(phone.asMember("dara@example.com", "dara-pass-1", "GET", "me/referrals")).getString("code")
        see("Your referral code", daraCode)
        phone.scrollTo("Claim referral")
        phone.type("Referral code", ellisCode)
        phone.tap("I have read and accept the referral terms.")
        phone.tap("Claim referral")
        phone.scrollTo("You have already claimed a referral.")
        see("You have already claimed a referral.")
        val ellis = data(phone.asMember("ellis@example.com", "ellis-pass-1", "GET", "me/referrals"))
        assertEquals("pending", ellis.getJSONArray("items").getJSONObject(0).getString("status"))
    }

    @Test
    fun j40_giftsSettingQuoteSendAndRefundRequest() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Inbox")
        phone.tap("Every weekend. Maybe we could compare curry recipes?")
        phone.tap("Gifts")
        see("Accept gifts")
        phone.tap("Accept gifts")
        // Each tap on Accept gifts flips acceptGifts on the server, checked here in both
        // directions.
        assertTrue(!AppDriver.server.accounts.members.getValue("mem-alice").acceptGifts)
        phone.tap("Accept gifts")
        assertTrue(AppDriver.server.accounts.members.getValue("mem-alice").acceptGifts)
        // The chosen gift stays chosen when the recipient is tapped.
        phone.tap("Orchid bouquet · 40c · spending credits")
        phone.tap("Send to Ben Wong")
        phone.scrollTo("Cost: ")
        // The orchid's 40-credit cost is shown first. The rose is then chosen in its place.
        see("Cost: 40 credits.")
        phone.scrollTo("Rose · 5c")
        phone.tap("Rose · 5c · spending credits")
        phone.scrollTo("I have read and accept the gift terms.")
        see("Review gift", "The recipient is told about your gift in your conversation.")
        phone.tap("I have read and accept the gift terms.")
        phone.tap("Send gift")
        phone.scrollTo("Ask for a review")
        // Under Robolectric a dialog's labelled text field never idles once it has text, so the
        // dialog is driven through its nodes' actions with the clocks ticking by hand.
        phone.compose.onAllNodes(hasText("Ask for a review"))[0].performClick()
        tickClocks()
        // Both nodes are fetched once before any action. Submit is limited to nodes inside a
        // dialog to tell it apart from other Submit labels.
        val reason = phone.compose.onAllNodes(hasText("Reason") and hasSetTextAction()).fetchSemanticsNodes()[0]
        val submit = phone.compose.onAllNodes(hasText("Submit") and hasAnyAncestor(isDialog())).fetchSemanticsNodes()[0]
        // The safe call means a missing SetText action does nothing, and the later checks then
        // fail instead of this line.
        phone.compose.runOnUiThread { reason.config[SemanticsActions.SetText].action?.invoke(AnnotatedString("The rose was never shown in our chat.")) }
        tickClocks()
        phone.compose.runOnUiThread { submit.config[SemanticsActions.OnClick].action?.invoke() }
        tickClocks()
        // The request first shows as pending. Reload fetches the new state, Review requested.
        phone.scrollTo("Event pending")
        phone.tap("Reload")
        phone.scrollTo("Review requested")
        see("Review requested")
    }

    @Test
    fun j41_earningsPayoutQuoteRequestAndRecovery() {
        phone.signIn("ben@example.com", "ben-pass-1")
        phone.tap("Wallet")
        phone.tap("Earnings")
        phone.scrollTo("Amount (USD)")
        phone.type("Amount (USD)", "10")
        phone.tap("Request payout")
        phone.scrollTo("Approve test payout")
        see("Review payout")
        // The approval fails offline and stays unfinished, so Refresh then shows the warning about
        // the earlier request.
        tapWhileServerDown("Approve test payout")
        phone.scrollTo("Refresh")
        phone.tap("Refresh")
        phone.scrollTo("Check payout status")
        see("A previous payout request did not finish. Check its status before you try again.")
        phone.tap("Check payout status")
        see("Withdrawal requested")
        phone.scrollTo("Reserved")
        // The newline means "Reserved" and "$10.00" must be consecutive lines of the screen text.
        see("Reserved\n$10.00")
        phone.scrollTo("$9.00")
        val payouts = data(phone.asMember("ben@example.com", "ben-pass-1", "GET", "me/payouts")).getJSONArray("items")
        // Only one payout exists, so the status check did not create a second request.
        assertEquals(1, payouts.length())
    }

    @Test
    fun j42_placementsQuoteBuyCancelRecoverAndOnlinePresence() {
        phone.signIn("chai@example.com", "chai-pass-1")
        phone.tap("Wallet")
        phone.tap("Manage placements")
        phone.scrollTo("Get price (30 credits)")
        phone.tap("Get price (30 credits)")
        phone.scrollTo("I agree to pay for this placement.")
        phone.tap("I agree to pay for this placement.")
        // Payment fails offline and leaves an unfinished placement, which Try again completes.
        tapWhileServerDown("Pay 30 credits")
        phone.scrollTo("Unfinished placement")
        see("Unfinished placement", "Try again")
        phone.tap("Try again")
        phone.scrollTo("Current placement")
        see("Current placement", "One-hour boost", "Active")
        phone.tap("Cancel placement")
        phone.tap("Cancel placement")
        phone.scrollTo("Cancelled")
        phone.scrollTo("Paid placement · Online spotlight")
        phone.tap("Get price (20 credits)")
        phone.tap("Turn on")
        phone.scrollTo("I agree to pay for this placement.")
        phone.tap("I agree to pay for this placement.")
        phone.tap("You are shown as online only while the app is open on your screen.")
        phone.tap("Pay 20 credits")
        phone.scrollTo("Current placement")
        see("Online spotlight", "Keep the app open to stay in the spotlight.", "Shown until")
        // The spotlight's presence goes on once Chai leaves the placements screen, the app still open.
        val lease = { Instant.parse(data(phone.asMember("chai@example.com", "chai-pass-1", "GET", "me/placements")).getJSONArray("items").getJSONObject(0).getString("onlineLeaseExpiresAt")) }
        phone.tap("Discover")
        // The first lease is read after leaving the placements screen, so any renewal must come
        // from the app being open elsewhere.
        val before = lease()
        phone.waitSeconds(21.0)
        // isAfter is strict, so the lease must have been renewed during the 21-second wait, not
        // merely kept.
        assertTrue(lease().isAfter(before))
    }

    @Test
    fun j43_reinvestmentAndBundleClaimWithRecovery() {
        phone.signIn("ben@example.com", "ben-pass-1")
        phone.tap("Wallet")
        phone.tap("Convert earnings")
        phone.scrollTo("Get a quote")
        phone.type("Amount (USD)", "5")
        phone.tap("Get a quote")
        phone.scrollTo("I agree to convert this amount into promotional credits.")
        phone.tap("I agree to convert this amount into promotional credits.")
        phone.scrollTo("Dismiss")
        // Conversion fails offline. Check conversion status then finds it Converted on the server.
        tapWhileServerDown("Convert earnings")
        phone.scrollTo("Check conversion status")
        phone.tap("Check conversion status")
        phone.scrollTo("Converted")
        see("Converted")
        // back returns to the wallet, where Bundle awards is offered.
        phone.back()
        phone.tap("Bundle awards")
        phone.tap("Review bundle claim")
        phone.scrollTo("I agree to claim this bundle on the terms shown.")
        phone.tap("I agree to claim this bundle on the terms shown.")
        phone.tap("Claim bundle")
        phone.scrollTo("Claimed 80 credits")
        // The claim shows both the 80 credits and offer version 1.
        see("Claimed 80 credits (offer version 1)")
    }
}

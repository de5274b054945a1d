/*
 * Drives PlayBillingCoordinator through a real ApiGoogleBillingRepository and ApiClient against
 * LocalApi, whose answers are set per "METHOD path" key and whose recorded request bodies the test
 * reads back. WorkManager is swapped for one that runs work on the calling thread. The store
 * client is pulled from the coordinator by reflection, so the test can hand a purchase to its
 * purchases listener. The steps must run in order: restore first so the configuration is loaded,
 * then the purchase, then the recoveries, with the verify answer and the signed-in member changed
 * between them.
 */
package com.melvito.android.billing

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.melvito.android.data.ApiClient
import com.melvito.android.data.ApiGoogleBillingRepository
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.StoredSession
import com.melvito.android.push.LocalApi
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PlayBillingCoordinatorTest {
    /**
     * Each test gets a new instance and so a new LocalApi, which close() shuts after it.
     */
    private val api = LocalApi()

    @After
    fun close() = api.close()

    @Test
    fun paidPurchaseIsVerifiedAndKeptForRecoveryUntilTheServerConfirmsIt() {
        val context = RuntimeEnvironment.getApplication()
        // A fresh WorkManager on this test's application, running its work on the calling thread.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setExecutor { it.run() }.build()))
        val credentials = CredentialStore(context).apply { writeSession(StoredSession("token-1", memberId = "member-1")) }
        api.answers["GET billing/google/configuration"] = 200 to """{"data":{"enabled":true,"packageName":"com.melvito.android",
            "obfuscatedAccountId":"account-1","products":[{"id":"credits","productId":"credits_100","productType":"inapp"}]}}"""
        api.answers["GET billing/google/purchases"] = 200 to """{"data":[]}"""
        // Verification first answers 503, so the purchase below is not confirmed and the error's
        // message reaches the state.
        api.answers["POST billing/google/verify"] = 503 to """{"error":{"code":"unavailable","message":"Verification is down."}}"""
        val billing = PlayBillingCoordinator(context, ApiGoogleBillingRepository(ApiClient(credentials, api.baseUrl, allowCleartext = true)), credentials)
        val restore = billing.restore()
        idleUntil { restore.isCompleted }
        assertTrue(billing.state.value.enabled)

        // Only test code makes a purchase paid: it hands one to the listener the app gave the store.
        val store = PlayBillingCoordinator::class.java.getDeclaredField("client").apply { isAccessible = true }.get(billing) as BillingClient
        // Its product and account id match the configuration above; token-a is what every verify
        // request must carry.
        val paid = Purchase("""{"productId":"credits_100","purchaseToken":"token-a","purchaseState":1,"obfuscatedAccountId":"account-1"}""", "signature")
        store.purchasesUpdatedListener.onPurchasesUpdated(BillingResult.newBuilder().build(), listOf(paid))
        idleUntil { !billing.state.value.working }
        // single() also proves that exactly one verify request has been sent so far.
        val sent = JSONObject(api.bodies("POST billing/google/verify").single())
        assertEquals("token-a", sent.getString("purchaseToken"))
        assertEquals("credits_100", sent.getString("productId"))
        assertEquals("inapp", sent.getString("productType"))
        assertEquals("Verification is down.", billing.state.value.message)

        // The receipt was kept: recovery verifies it again, and it stays while the server says pending.
        api.answers["POST billing/google/verify"] = 200 to """{"data":{"status":"pending","acknowledged":false,"consumed":false}}"""
        // A pending answer makes recovery return true, and this is the second verify request.
        assertTrue(runBlocking { billing.recoverPending() })
        // Another member signed in recovers nothing of the first member's.
        credentials.writeSession(StoredSession("token-2", memberId = "member-2"))
        // Under member-2, recovery returns false and sends nothing, as the count of two below
        // confirms.
        assertFalse(runBlocking { billing.recoverPending() })
        assertEquals(2, api.bodies("POST billing/google/verify").size)

        credentials.writeSession(StoredSession("token-1", memberId = "member-1"))
        api.answers["POST billing/google/verify"] = 200 to """{"data":{"status":"verified","acknowledged":true,"consumed":false}}"""
        // Once the purchase is verified, recovery returns false, and the run after it sends no
        // request: the count ends at three, made of the purchase, the pending recovery and the
        // verified one.
        assertFalse(runBlocking { billing.recoverPending() })
        assertFalse(runBlocking { billing.recoverPending() })
        assertEquals(3, api.bodies("POST billing/google/verify").size)
    }

    /** Runs the main looper, where the coordinator's work resumes, until [done]. */
    private fun idleUntil(done: () -> Boolean) {
        // Allows ten seconds at most; each round runs the main looper, then sleeps 5 ms so that
        // answers arriving on other threads can be posted.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}

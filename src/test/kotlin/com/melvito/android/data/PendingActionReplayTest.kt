/*
 * Checks that ApiEarningsRepository saves a payout request that failed in a separate
 * pending_payouts CredentialStore. The test then expects a repository built from fresh stores to
 * read that attempt back, recover it with the same requestId and clear it. Each requestId the
 * server receives is recorded in requestIds. serverUp switches the payout endpoint from 503 to a
 * 200 reply for payout p1.
 */
package com.melvito.android.data

import com.melvito.android.domain.PayoutQuote
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PendingActionReplayTest {
    @Test
    fun aPendingActionStoredInACredentialStoreIsReplayedAfterARestart() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val now = Instant.now()
        var serverUp = false
        // Shows whether the replay sent the same idempotency value as the first attempt.
        val requestIds = mutableListOf<String>()
        LocalServer { method, path, _, body ->
            if (method == "POST" && path == "me/payouts") {
                requestIds += JSONObject(body).getString("requestId")
                if (serverUp) 200 to """{"data":{"id":"p1","amountMinor":5000,"feeMinor":0,"netMinor":5000,"status":"pending",
                    "destinationLabel":"Bank 12","createdAt":"$now","reviewableAt":"$now","test":true,"currency":"USD"}}"""
                else 503 to """{"error":{"code":"unavailable","message":"Try later."}}"""
            } else 404 to """{"error":{"code":"not_found","message":"No such path."}}"""
        }.use { server ->
            // Each call builds the stores afresh, as the app does after a restart.
            fun open(): ApiEarningsRepository {
                val credentials = CredentialStore(context)
                return ApiEarningsRepository(server.client(credentials), credentials, CredentialStore(context, "pending_payouts", "ttm.pending_payouts.v1"))
            }
            CredentialStore(context).writeSession(StoredSession("t1", memberId = "m1"))
            // A quote with id q-77 for 5000 minor units with no fee, expiring 600 s after now.
            val quote = PayoutQuote("q-77", 5000, 0, 5000, 1, "Bank 12", now.toString(), now.plusSeconds(600).toString(), "USD", "m1")
            // The 503 makes request throw after the attempt has been stored.
            assertThrows(ApiException::class.java) { runBlocking { open().request(quote) } }
            val stored = context.getSharedPreferences("pending_payouts", 0).all.values.joinToString()
            // The file must hold something, but neither the quote id nor the request id may appear
            // in its raw values.
            assertFalse(stored.isEmpty() || "q-77" in stored || requestIds[0] in stored)

            serverUp = true
            val restarted = open()
            // The attempt is read back by a repository that shares no objects with the one that
            // stored it.
            assertEquals("q-77", restarted.pendingAttempt()?.quoteId)
            assertEquals("p1", restarted.recover().id)
            assertNull(restarted.pendingAttempt())
            // Both posts carried the first requestId, so the replay did not create a new one.
            assertEquals(listOf(requestIds[0], requestIds[0]), requestIds)
        }
    }
}

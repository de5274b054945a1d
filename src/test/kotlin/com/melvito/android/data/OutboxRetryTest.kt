/*
 * Checks that ApiMemberRepository keeps a message in the Room outbox when sending fails, and that
 * retryPendingMessages later sends it again under the same clientId. The server returns 503 for
 * message posts until serverUp is set, then 200. Each posted clientId is recorded in posted. The
 * repository's trailing callback counts how many retries it schedules. An in-memory database holds
 * the outbox, so nothing outlasts the test, and it is closed at the end.
 */
package com.melvito.android.data

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class OutboxRetryTest {
    @Test
    fun aMessageWhoseSendFailsWaitsInTheOutboxUntilTheRetrySendsIt() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        // Flipped mid-test to switch the message endpoint from 503 to success.
        var serverUp = false
        val posted = mutableListOf<String>()
        LocalServer { method, path, _, body ->
            when {
                path == "me/profile" -> 200 to """{"data":{"id":"m1","name":"Ann"}}"""
                method == "POST" && path == "conversations/c1/messages" -> {
                    // Records the clientId of each post, so the assertions can confirm that the
                    // retry reused it.
                    posted += JSONObject(body).getString("clientId")
                    if (serverUp) 200 to """{"data":{"id":"x1","senderId":"m1","text":"Hello","clientId":"client-1"}}"""
                    else 503 to """{"error":{"code":"unavailable","message":"Try later."}}"""
                }
                else -> 404 to """{"error":{"code":"not_found","message":"No such path."}}"""
            }
        }.use { server ->
            val credentials = CredentialStore(context).apply { writeSession(StoredSession("t1", memberId = "m1")) }
            // An in-memory Room database gives each run an empty profile cache and outbox.
            val database = Room.inMemoryDatabaseBuilder(context, CacheDatabase::class.java).build()
            var retriesScheduled = 0
            // The last constructor argument is the retry-scheduling hook; here it only counts its
            // calls.
            val repository = ApiMemberRepository(
                server.client(credentials), credentials, database.profiles(), PreferencesRepository(context),
                database.outbox(), CredentialStore(context, "pending_verification", "ttm.pending_verification.v1"),
            ) { retriesScheduled++ }

            // The 503 makes sendMessage throw, but by then the message is expected to be queued
            // and one retry requested.
            assertThrows(ApiException::class.java) { runBlocking { repository.sendMessage("c1", "Hello", "client-1", emptyList()) } }
            assertEquals(1, retriesScheduled)
            // The outbox is read per member, using m1 from the stored session.
            assertEquals(listOf("client-1"), database.outbox().pending("m1").map { it.clientId })

            serverUp = true
            repository.retryPendingMessages()
            // Two posts with the same clientId: the failed first attempt and the retry.
            assertEquals(listOf("client-1", "client-1"), posted)
            // A successful resend removes the entry from the outbox.
            assertTrue(database.outbox().pending("m1").isEmpty())
            database.close()
        }
    }
}

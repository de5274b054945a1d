/*
 * Checks how ApiClient renews a session against a LocalServer that accepts only token t2 for GET
 * me/export, answers every other request with 401, and answers auth/refresh with t2/r2 or with an
 * error when refreshStatus is not 200. The first test expects two things: a token that expires
 * soon is refreshed before the request is sent, and a long-lived token that the server rejects is
 * refreshed and the request retried once. The second test expects a refused refresh to clear the
 * stored session and pass the 401 on to the caller. The server log in requests holds the expected
 * call order, and the server is closed after each test.
 */
package com.melvito.android.data

import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class ApiClientSessionTest {
    private val credentials = CredentialStore(RuntimeEnvironment.getApplication())
    /**
     * Only the second test sets this to 401, which switches the refresh branch to an error reply.
     */
    private var refreshStatus = 200
    private val server = LocalServer { method, path, authorization, _ ->
        when {
            // This case must come before the next one, or a refused refresh would still hand out
            // t2.
            path == "auth/refresh" && refreshStatus != 200 -> refreshStatus to """{"error":{"code":"invalid_refresh","message":"Sign in again."}}"""
            path == "auth/refresh" -> 200 to
                """{"data":{"token":"t2","refreshToken":"r2","expiresAt":"${Instant.now().plusSeconds(3600)}","member":{"id":"m1"}}}"""
            // Any request still carrying t1 falls through to the 401 below, and that is what makes
            // the client refresh.
            method == "GET" && path == "me/export" && authorization == "Bearer t2" -> 200 to """{"data":{"ok":true}}"""
            else -> 401 to """{"error":{"code":"unauthorized","message":"Expired."}}"""
        }
    }

    @After
    fun stop() = server.close()

    @Test
    fun anExpiringOrRejectedSessionIsRenewedOnce() = runBlocking {
        val api = server.client(credentials)
        // With only 10 s left, the expected log starts with POST auth/refresh, so the client
        // renews before sending.
        credentials.writeSession(StoredSession("t1", "r1", Instant.now().plusSeconds(10).toString(), "m1"))
        assertTrue(api.obj("GET", "me/export").getBoolean("ok"))
        assertEquals(listOf("POST auth/refresh", "GET me/export"), server.requests)

        server.requests.clear()
        // An hour of validity means t1 is sent first, rejected with 401, then refreshed and the
        // request retried, which makes three log entries.
        credentials.writeSession(StoredSession("t1", "r1", Instant.now().plusSeconds(3600).toString(), "m1"))
        assertTrue(api.obj("GET", "me/export").getBoolean("ok"))
        assertEquals(listOf("GET me/export", "POST auth/refresh", "GET me/export"), server.requests)
        assertEquals("t2", credentials.readToken())
    }

    @Test
    fun aRefusedRenewalSignsOut() {
        refreshStatus = 401
        // With no expiry time, the client sends the request first and refreshes only after the
        // 401.
        credentials.writeSession(StoredSession("t1", "r1", null, "m1"))
        val error = assertThrows(ApiException::class.java) { runBlocking { server.client(credentials).obj("GET", "me/export") } }
        assertEquals(401, error.status)
        assertNull(credentials.readSession())
        // No retry follows the failed refresh.
        assertEquals(listOf("GET me/export", "POST auth/refresh"), server.requests)
    }
}

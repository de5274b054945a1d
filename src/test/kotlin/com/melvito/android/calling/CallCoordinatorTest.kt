/*
 * Tests CallCoordinator's paid-call rules through ApiCallRepository and ApiClient against
 * CallServer, a JDK HttpServer on a free loopback port. The server answers from mutable fields and
 * logs each request as "METHOD path body", adding " ended" when the call had already ended. Each
 * test changes those fields between coordinator calls. It then waits either with settle, which
 * runs the main looper until the returned job completes, or with until, for a condition on the
 * state. The member repository is a dynamic proxy that answers only conversations, with an empty
 * list; any other method throws.
 */
package com.melvito.android.calling

import android.Manifest
import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.melvito.android.data.ApiCallRepository
import com.melvito.android.data.ApiClient
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.PreferencesRepository
import com.melvito.android.data.StoredSession
import com.melvito.android.domain.MemberRepository
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.time.Duration
import java.time.Instant
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The paid-call rules, through the real coordinator, repository and HTTP client against a small
 * server on the loopback interface; media and the system call run on the LiveKit and Telecom
 * stand-ins.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CallCoordinatorTest {
    /**
     * Built with the instance, so each test has its own server and port; tearDown stops it.
     */
    private val server = CallServer()
    private lateinit var calls: CallCoordinator

    @Before
    fun setUp() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA)
        // The session's member id "me" matches the server's default payer and the party its calls
        // name.
        val credentials = CredentialStore(context, "calls_test", "calls.test")
        credentials.writeSession(StoredSession("token-me", memberId = "me"))
        // The base path matches the server's only context, so every endpoint reaches answer().
        val api = ApiClient(credentials, "http://127.0.0.1:${server.port}/api/native/v1/", allowCleartext = true)
        // Partner names come from the conversation list; with none, the coordinator's fallback name shows.
        val members = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(MemberRepository::class.java)) { _, method, _ ->
            if (method.name == "conversations") emptyList<Any>() else throw UnsupportedOperationException(method.name)
        } as MemberRepository
        calls = CallCoordinator(context, ApiCallRepository(api), credentials, members, PreferencesRepository(context))
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun aQuoteForAnotherPayerOrAnExpiredQuoteIsRefused() {
        calls.request("conv-1").settle()
        // The quote names quotePayer as payer; here that is another account, so the coordinator
        // must drop the quote.
        server.quotePayer = "someone-else"
        calls.quote("rate-1").settle()
        assertEquals("The call quote belongs to another account, conversation or displayed rate version.", calls.state.value.error)
        assertNull(calls.state.value.quote)

        server.quotePayer = "me"
        // A negative lifetime puts expiresAt five seconds in the past, while the payer matches
        // again.
        server.quoteLifetime = Duration.ofSeconds(-5)
        calls.quote("rate-1").settle()
        assertEquals("This quote expired. Request a new one.", calls.state.value.error)
        assertNull(calls.state.value.quote)
    }

    @Test
    fun aMeteredCallNeedsCreditsAtLeastTheMaximumHold() {
        calls.request("conv-1").settle()
        // maximumHold is 10 credits a minute times 10, that is 100, so 99 available credits must
        // block the call.
        server.availableCredits = server.maximumHold - 1
        calls.quote("rate-1").settle()
        calls.startOfferedCall(metered = true).settle()
        assertEquals("There are not enough spending credits for this maximum hold.", calls.state.value.error)
        // "POST calls " with its trailing space matches only the request that creates a call, not
        // "POST calls/quote".
        assertTrue(server.requests.none { it.startsWith("POST calls ") })

        server.availableCredits = server.maximumHold
        // A fresh quote carries the raised credits; at 100, equal to the hold, the call is created
        // as c-1.
        calls.quote("rate-1").settle()
        calls.startOfferedCall(metered = true).settle()
        assertNull(calls.state.value.error)
        assertEquals("c-1", calls.state.value.call?.id)
        assertTrue(server.requests.any { it.startsWith("GET calls/c-1/billing") })
    }

    @Test
    fun acceptingChecksTheBillingAgain() {
        // A ringing call to this member, which open() reads with its billing at rate version 1.
        server.call = server.newCall(initiator = "caller", recipient = "me", status = "ringing")
        calls.open("c-1").settle()
        assertEquals(1, calls.state.value.billing?.rate?.version)
        // The price changes after the member reviewed it.
        server.rateVersion = 2
        // Accepting reads the billing again; version 2 differs from the version that was opened,
        // so no accept request is sent.
        calls.accept("c-1").settle()
        assertEquals("The call terms changed. Open the call again to review them.", calls.state.value.error)
        assertTrue(server.requests.none { it.startsWith("POST calls/c-1/accept") })

        calls.open("c-1").settle()
        // Once a fresh open has reviewed version 2, the accept request names that version.
        calls.accept("c-1").settle()
        assertNull(calls.state.value.error)
        assertTrue(server.requests.any { it == """POST calls/c-1/accept {"billingAccepted":true,"rateVersion":2}""" })
        // The media connection comes up only as the looper runs, so the test waits for the SDK
        // state to read connected.
        until { calls.state.value.sdkState == "connected" }
        assertEquals(2, calls.state.value.endpoints.size)
    }

    @Test
    fun hangingUpSettlesAndPollsTheBill() {
        server.call = server.newCall(initiator = "me", recipient = "callee", status = "accepted")
        // The member's own accepted call is resumed, not opened or accepted.
        calls.resume("c-1").settle()
        until { calls.state.value.sdkState == "connected" }

        calls.end().settle()
        assertTrue(server.requests.any { it == """POST calls/c-1/end {"reason":"user_ended"}""" })
        assertTrue(calls.state.value.deviceEnded)
        assertNull(calls.room)
        // The first billing read after the end answers terminating and later reads answer settled,
        // so reaching settled takes at least two reads tagged ended.
        until { calls.state.value.billing?.state == "settled" }
        assertTrue(server.requests.count { it.startsWith("GET calls/c-1/billing") && it.endsWith("ended") } >= 2)
    }

    // Runs the main looper, and its clock, until the condition holds.
    private fun until(condition: () -> Boolean) {
        // Allows ten seconds at most; idleFor moves the looper's clock 50 ms each round so that
        // delayed posts run, and the short sleep lets the HTTP threads answer.
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Timed out; state: ${calls.state.value}" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(2)
        }
    }

    /**
     * Waits until the job that a coordinator call returned has completed.
     */
    private fun kotlinx.coroutines.Job.settle() = until { isCompleted }

    /** The member API's call endpoints, answered from one call and the current rate. */
    private class CallServer {
        /**
         * Written on the server's handler thread and read on the test thread.
         */
        val requests = CopyOnWriteArrayList<String>()
        var quotePayer = "me"
        var quoteLifetime: Duration = Duration.ofMinutes(2)
        var availableCredits = 1_000L
        var rateVersion = 1
        var call: JSONObject? = null
        /**
         * Counts billing reads made after the call ended, so that only the first of them answers
         * terminating.
         */
        private var billingReadsAfterEnd = 0
        private val creditsPerMinute = 10L
        val maximumHold = creditsPerMinute * 10
        /**
         * Port 0 picks a free port and backlog 0 the system default; a single context under the
         * API prefix sends every request to answer().
         */
        private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/api/native/v1/") { exchange -> answer(exchange) }
            start()
        }
        val port get() = http.address.port

        fun stop() = http.stop(0)

        /**
         * Always has id c-1, expires 60 s from now and is billed at 10 credits a minute.
         */
        fun newCall(initiator: String, recipient: String, status: String): JSONObject = JSONObject()
            .put("id", "c-1").put("conversationId", "conv-1").put("initiatorId", initiator).put("recipientId", recipient)
            .put("status", status).put("createdAt", Instant.now().toString()).put("expiresAt", Instant.now().plusSeconds(60).toString())
            .put("rate", JSONObject().put("mode", "metered").put("creditsPerMinute", creditsPerMinute).put("unit", "CREDIT"))
            .put("billableSeconds", 0).put("chargedCredits", 0)

        /**
         * Built anew for each answer, so a changed rateVersion shows in the next quote, catalogue
         * or billing read.
         */
        private fun rate() = JSONObject().put("id", "rate-1").put("name", "Standard").put("version", rateVersion)
            .put("creditsPerMinute", creditsPerMinute).put("maxDurationSeconds", 600).put("reconnectGraceSeconds", 30)
            .put("evidenceLeaseSeconds", 15).put("rounding", "cumulative_floor").put("fundingBucket", "spending")
            .put("unit", "CREDIT").put("fiatConfigured", false).put("earningsConfigured", false).put("active", true)

        private fun billing(call: JSONObject): JSONObject {
            val ended = call.getString("status") == "ended"
            // Settlement takes the server a moment after the call ends.
            val state = if (!ended) "reserved" else if (billingReadsAfterEnd++ == 0) "terminating" else "settled"
            return JSONObject().put("metered", true).put("state", state).put("fiatConfigured", false)
                .put("callId", call.getString("id")).put("payerId", call.getString("initiatorId"))
                .put("recipientId", call.getString("recipientId")).put("rate", rate()).put("confirmedBillableMs", 0)
                .put("chargedCredits", if (state == "settled") 20 else 0).put("heldCredits", maximumHold)
                .put("maximumHoldCredits", maximumHold).put("remainingDurationMs", 600_000).put("terminate", ended)
                .put("earningsConfigured", false)
        }

        private fun answer(exchange: HttpExchange) {
            val path = exchange.requestURI.path.removePrefix("/api/native/v1/")
            // GET requests carry no body, so they are logged and parsed as "{}".
            val body = exchange.requestBody.readBytes().decodeToString().ifEmpty { "{}" }
            // Taken before logging, so the ended tag tells whether the call had already ended when
            // the request arrived; the end request itself is therefore not tagged.
            val current = call
            requests += "${exchange.requestMethod} $path $body" + if (current?.getString("status") == "ended") " ended" else ""
            // Routes on method and path together, and unknown routes answer an empty object;
            // accept and end change the stored call in place, because put returns the same object,
            // so later reads see the new status.
            val data: Any = when ("${exchange.requestMethod} $path") {
                "GET calls/catalogue" -> JSONObject().put("enabled", true).put("unmeteredEnabled", false).put("items", JSONArray().put(rate()))
                "POST calls/quote" -> JSONObject().put("quoteId", "q-1").put("conversationId", JSONObject(body).getString("conversationId"))
                    .put("payerId", quotePayer).put("recipientId", "callee").put("rate", rate())
                    .put("maximumHoldCredits", maximumHold).put("minimumChargeCredits", 0).put("availableCredits", availableCredits)
                    .put("expiresAt", Instant.now().plus(quoteLifetime).toString()).put("billableCondition", "provider_confirmed_media")
                "POST calls" -> newCall("me", "callee", "ringing").also { call = it }
                "GET calls" -> JSONArray().apply { current?.let(::put) }
                "GET calls/c-1" -> current!!
                "GET calls/c-1/billing" -> billing(current!!)
                "GET calls/c-1/token" -> JSONObject().put("serverUrl", "wss://media.invalid").put("participantToken", "grant")
                    .put("roomName", "c-1").put("expiresAt", Instant.now().plusSeconds(600).toString())
                "POST calls/c-1/accept" -> current!!.put("status", "accepted")
                "POST calls/c-1/end" -> current!!.put("status", "ended").put("reason", JSONObject(body).optString("reason"))
                else -> JSONObject()
            }
            // Every answer, refusals included, is wrapped as {"data": ...} with status 200, so
            // each refusal in these tests comes from the values returned, never from an HTTP
            // error.
            val bytes = JSONObject().put("data", data).toString().toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            // Sending the length first and then closing the body completes the exchange.
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}

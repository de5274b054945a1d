package com.melvito.android.jobs

import com.melvito.android.AppDriver
import java.time.Clock
import java.time.Duration
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** J29–J32: calls between Alice (on the phone) and Ben (through the stand-in server). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class CallJobsTest : ScrollingJobsTest() {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    private fun ben(method: String, path: String, json: String? = null) =
        JSONObject(phone.asMember("ben@example.com", "ben-pass-1", method, path, json)).let { it.optJSONObject("data") ?: error(it) }

    /** Ben's newest call. */
    private fun bensCall() = JSONObject(phone.asMember("ben@example.com", "ben-pass-1", "GET", "calls")).getJSONArray("data").getJSONObject(0)

    /** Ben rings Alice (an unmetered call) and returns the call. */
    private fun benCallsAlice(): JSONObject {
        val conversation = ben("POST", "conversations", """{"profileId":"mem-alice"}""").getString("id")
        return ben("POST", "calls", """{"conversationId":"$conversation"}""")
    }

    /** Ben answers Alice's ringing call (agreeing to its rate when metered) and joins its media. */
    private fun benAnswers() {
        val id = bensCall().getString("id")
        ben("POST", "calls/$id/accept", """{"billingAccepted":true,"rateVersion":1}""")
        ben("GET", "calls/$id/token")
    }

    /** From Ben's profile to the call terms, a price for the standard rate and its consent. */
    private fun reviewPaidCall() {
        phone.tap("Ben Wong")
        phone.tap("Call")
        see("Choose call terms")
        phone.tap("Review call price")
        see("Hold credits for this call: 300")
        phone.tap("Accept paid call terms")
    }

    @Test
    fun j29_callAMemberMeteredOrUnmetered() {
        phone.signIn("alice@example.com", "alice-pass-1")
        reviewPaidCall()
        phone.tap("Approve paid call")
        see("Ringing…")
        see("Waiting for an answer")
        ben("POST", "calls/${bensCall().getString("id")}/decline")
        see("Call declined")
        // The unmetered call from the same terms screen, answered this time.
        phone.back()
        phone.tap("Call")
        phone.tap("Start call")
        see("Ringing…")
        benAnswers()
        see("Connected")
        see("Test call (not charged)")
        phone.tap("End call")
        see("Call ended")
    }

    @Test
    fun j30_incomingCallFromEventsOrPush() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Message notifications")
        phone.tap("Call notifications")
        benCallsAlice()
        see("Incoming call")
        see("Ben Wong")
        phone.tap("Answer")
        val id = bensCall().getString("id")
        ben("GET", "calls/$id/token")
        see("Connected")
        phone.tap("End call")
        // The next call arrives as a push; its notification opens the call, which Alice declines.
        val call = benCallsAlice()
        phone.push(mapOf("type" to "incoming_call", "eventId" to "evt-${call.getString("id")}", "callId" to call.getString("id"), "expiresAt" to call.getString("expiresAt")))
        phone.waitSeconds(1.0)
        phone.openNewestNotification()
        see("Incoming call")
        phone.tap("Decline")
        assertEquals("declined", bensCall().getString("status"))
    }

    @Test
    fun j31_duringACallControlsAndBill() {
        phone.signIn("alice@example.com", "alice-pass-1")
        reviewPaidCall()
        phone.tap("Approve paid call")
        benAnswers()
        see("Connected")
        phone.tap("Mute")
        see("Unmute")
        phone.tap("Camera off")
        see("Camera on")
        phone.tap("Camera on")
        phone.tap("Switch camera")
        phone.tap("Earpiece")
        // A minute and a half of connected time passes on the server's clock before Alice hangs up.
        AppDriver.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofSeconds(90))
        try {
            phone.tap("End call")
            phone.waitSeconds(1.0)
        } finally {
            AppDriver.server.clock = Clock.systemUTC()
        }
        see("Call ended")
        see("Credits used: ")
        // 10 credits a minute for at least 90 s; the rest of the 300 held returns to Alice.
        val used = Regex("Credits used: (\\d+)").find(phone.screenText())!!.groupValues[1].toInt()
        assertTrue("$used credits", used in 15..20)
        val wallet = JSONObject(phone.asMember("alice@example.com", "alice-pass-1", "GET", "me/wallet")).getJSONObject("data")
        assertEquals(500L - used, wallet.getLong("spendingCredits"))
    }

    @Test
    fun j32_callHistoryOpenOneCall() {
        val call = benCallsAlice()
        ben("POST", "calls/${call.getString("id")}/end")
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Call history")
        see("ended")
        phone.tap("View call record")
        see("Ben Wong")
        see("Call ended")
    }
}

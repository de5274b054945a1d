package com.melvito.android.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.isSelectable
import com.melvito.android.AppDriver
import java.time.Clock
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J49: paid appointments between Alice (on the phone) and Ben (through the stand-in server). */
@RunWith(RobolectricTestRunner::class)
class PaidAppointmentJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    @get:Rule val phone = AppDriver()

    private fun signIn(email: String, password: String) {
        phone.type("Email", email)
        phone.type("Password", password)
        phone.tap("Sign in")
    }

    /** Runs [block] with the clock running, as scrolls animate (held, they never end). */
    private fun running(block: () -> Unit) {
        phone.compose.mainClock.autoAdvance = true
        try { runCatching(block) } finally { phone.compose.mainClock.autoAdvance = false }
    }

    /** Waits (about 20 s at most) for a node that [matcher] accepts, scrolling lists to it. */
    private fun shown(matcher: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        val nodes = phone.compose.onAllNodes(matcher)
        repeat(40) {
            val lists = phone.compose.onAllNodes(hasScrollToIndexAction())
            if (nodes.fetchSemanticsNodes().isEmpty() && lists.fetchSemanticsNodes().isNotEmpty()) running { lists.onFirst().performScrollToNode(matcher) }
            if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes.onFirst()
            phone.waitSeconds(0.5)
        }
        throw AssertionError("Not on the screen: $what\n${phone.screenText()}")
    }

    /** Taps [text] once it shows (answers may take longer than the driver's own wait). */
    private fun tap(text: String) {
        shown(hasText(text) or hasContentDescription(text), text)
        phone.tap(text)
    }

    /** Taps [node], scrolled into view first. */
    private fun press(node: SemanticsNodeInteraction) {
        running { node.performScrollTo() }
        node.performClick()
        phone.settle()
    }

    private fun tapInDialog(text: String) = press(shown(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()), text))

    /** Asserts that [text] shows, once it does, scrolled into view. */
    private fun see(text: String) {
        val node = shown(hasText(text, substring = true), text)
        running { node.performScrollTo() }
        phone.settle()
        assertTrue("\"$text\" not on the screen:\n${phone.screenText()}", text in phone.screenText())
    }

    /** Picks the first offered time (chips that show a window). */
    private fun pickFirstTime() {
        press(shown(isSelectable() and hasText(" – ", substring = true), "a time"))
    }

    private fun ben(method: String, path: String, json: String? = null): Any =
        JSONObject(phone.asMember("ben@example.com", "ben-pass-1", method, path, json)).get("data")

    /** The first time tomorrow (in this device's zone) that Ben and Alice are both free for [minutes]. */
    private fun freeTime(introduction: String, minutes: Int) = (ben(
        "GET", "me/appointments/availability?introductionId=$introduction&date=${LocalDate.now().plusDays(1)}" +
            "&timezone=${ZoneId.systemDefault().id}&durationMinutes=$minutes",
    ) as JSONObject).getJSONArray("slots").getJSONObject(0)

    /** Ben books [productId] with Alice at the first free time. */
    private fun benBooks(introduction: String, productId: String, minutes: Int) {
        val quote = ben("POST", "appointments/quote", freeTime(introduction, minutes).put("introductionId", introduction)
            .put("productId", productId).put("expectedProductVersion", 1).toString()) as JSONObject
        ben("POST", "me/paid-appointments", """{"quoteId":"${quote.getString("quoteId")}","termsAccepted":true}""")
    }

    @Test
    fun j49_paidAppointments() {
        signIn("alice@example.com", "alice-pass-1")
        tap("Settings")
        tap("Paid appointments")
        see("No paid appointments yet.")
        // Alice books Ben: service, time, price, consent; the server is out of reach as she reserves.
        tap("Ben Wong")
        tap("30-minute video date")
        tap("Find times")
        pickFirstTime()
        tap("Review price")
        see("Cost: 60")
        tap("I agree to hold credits for this appointment.")
        val port = AppDriver.server.port
        AppDriver.server.stop()
        tap("Reserve")
        see("Unfinished booking")
        AppDriver.server.start(port)
        tap("Recover appointment")
        see("Waiting for the other member to confirm")
        tap("Cancel appointment")
        phone.type("Reason", "My plans changed")
        tapInDialog("Cancel appointment")
        see("Cancelled")
        // Ben asks Alice for a coffee chat, which she declines, then for a video date, which she accepts.
        val introductions = ben("GET", "me/introductions") as JSONArray
        val introduction = (0 until introductions.length()).map { introductions.getJSONObject(it) }
            .first { it.getJSONObject("profile").getString("id") == "mem-alice" }.getString("id")
        benBooks(introduction, "coffee-chat-15", 15)
        phone.back()
        tap("15-minute coffee chat")
        tap("Decline")
        phone.type("Reason", "Not this week")
        tapInDialog("Decline")
        see("Declined")
        benBooks(introduction, "video-date-30", 30)
        phone.back()
        tap("Waiting for confirmation")
        tap("I accept the terms of this paid appointment.")
        tap("Accept")
        see("Confirmed")
        // Ben proposes another time; Alice accepts it.
        val booking = (ben("GET", "me/paid-appointments") as JSONObject).getJSONArray("items").getJSONObject(0)
        val later = freeTime(introduction, 30)
        ben("POST", "me/paid-appointments/${booking.getString("id")}/reschedule", JSONObject(later.toString())
            .put("expectedVersion", booking.getInt("version")).put("reason", "A later start suits me").toString())
        see("New time proposed")
        tap("I accept the terms of this paid appointment.")
        tap("Accept new time")
        see("New time accepted")
        // A minute before the new start, the included meeting opens and Alice joins it.
        AppDriver.server.clock = Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), Instant.parse(later.getString("startsAt")).minusSeconds(60)))
        try {
            phone.back()
            tap("Confirmed")
            tap("Join")
            see("End call")
            val joined = (ben("GET", "me/paid-appointments/${booking.getString("id")}") as JSONObject)
            assertEquals("in_progress", joined.getString("state"))
            tap("End call")
        } finally {
            AppDriver.server.clock = Clock.systemUTC()
        }
    }
}

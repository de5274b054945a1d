package com.melvito.android.jobs

import androidx.compose.ui.test.hasText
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
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** J49: paid appointments between Alice (on the phone) and Ben (through the stand-in server). */
@RunWith(RobolectricTestRunner::class)
class PaidAppointmentJobsTest : ScrollingJobsTest() {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    /** Picks the first offered time (chips that show a window). */
    private fun pickFirstTime() {
        phone.press(phone.shown(isSelectable() and hasText(" – ", substring = true), "a time"))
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
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Paid appointments")
        see("No paid appointments yet.")
        // Alice books Ben: service, time, price, consent; the server is out of reach as she reserves.
        phone.tap("Ben Wong")
        phone.tap("30-minute video date")
        phone.tap("Find times")
        pickFirstTime()
        phone.tap("Review price")
        see("Cost: 60")
        phone.tap("I agree to hold credits for this appointment.")
        phone.offline()
        phone.tap("Reserve")
        see("Unfinished booking")
        phone.online()
        phone.tap("Recover appointment")
        see("Waiting for the other member to confirm")
        phone.tap("Cancel appointment")
        phone.type("Reason", "My plans changed")
        phone.tap("Cancel appointment")
        see("Cancelled")
        // Ben asks Alice for a coffee chat, which she declines, then for a video date, which she accepts.
        val introductions = ben("GET", "me/introductions") as JSONArray
        val introduction = (0 until introductions.length()).map { introductions.getJSONObject(it) }
            .first { it.getJSONObject("profile").getString("id") == "mem-alice" }.getString("id")
        benBooks(introduction, "coffee-chat-15", 15)
        phone.back()
        phone.tap("15-minute coffee chat")
        phone.tap("Decline")
        phone.type("Reason", "Not this week")
        phone.tap("Decline")
        see("Declined")
        benBooks(introduction, "video-date-30", 30)
        phone.back()
        phone.tap("Waiting for confirmation")
        phone.tap("I accept the terms of this paid appointment.")
        phone.tap("Accept")
        see("Confirmed")
        // Ben proposes another time; Alice accepts it.
        val booking = (ben("GET", "me/paid-appointments") as JSONObject).getJSONArray("items").getJSONObject(0)
        val later = freeTime(introduction, 30)
        ben("POST", "me/paid-appointments/${booking.getString("id")}/reschedule", JSONObject(later.toString())
            .put("expectedVersion", booking.getInt("version")).put("reason", "A later start suits me").toString())
        see("New time proposed")
        phone.tap("I accept the terms of this paid appointment.")
        phone.tap("Accept new time")
        see("New time accepted")
        // A minute before the new start, the included meeting opens and Alice joins it.
        AppDriver.server.clock = Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), Instant.parse(later.getString("startsAt")).minusSeconds(60)))
        try {
            phone.back()
            phone.tap("Confirmed")
            phone.tap("Join")
            see("End call")
            val joined = (ben("GET", "me/paid-appointments/${booking.getString("id")}") as JSONObject)
            assertEquals("in_progress", joined.getString("state"))
            phone.tap("End call")
        } finally {
            AppDriver.server.clock = Clock.systemUTC()
        }
    }
}

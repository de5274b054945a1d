/*
 * Robolectric tests of member services, introductions and appointments, driven through AppDriver
 * against a test server started once per class. Every time is built in the Asia/Bangkok zone from
 * a fixed tomorrow. at() turns an hour into an instant, shown() renders the same half-hour window
 * as the app is expected to display it, and window() renders it as JSON for Ben's direct API
 * calls. The tests mix taps on the phone as Alice, Dara or Ellis with Ben acting straight on the
 * API, then compare the screen with what the server returns.
 */
package com.melvito.android.jobs

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.melvito.android.AppDriver
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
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
import org.robolectric.annotation.Config

/** Jobs J44–J48: member services, activity, booking, managing appointments, availability. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class ScheduleJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }

        /**
         * Times are always built in this zone, whatever the machine's own zone is.
         */
        private val bangkok = ZoneId.of("Asia/Bangkok")
        /**
         * Computed once, when the class loads, from the current date in Bangkok.
         */
        private val tomorrow = LocalDate.now(bangkok).plusDays(1)
        /**
         * Example: hour 9 gives 09:00 Bangkok time, which is 02:00 UTC, since the zone is seven
         * hours ahead.
         */
        private fun at(hour: Int, day: LocalDate = tomorrow) = day.atTime(hour, 0).atZone(bangkok).toInstant()

        /** How the app shows a half-hour window from [hour] on [day] in Bangkok. */
        private fun shown(hour: Int, day: LocalDate = tomorrow): String {
            // Weekday and month names follow the JVM's default locale.
            val format = DateTimeFormatter.ofPattern("EEE d MMM yyyy · HH:mm", Locale.getDefault()).withZone(bangkok)
            // Example for hour 9: the start formatted at 09:00, an en dash, the end at 09:30, then
            // a new line holding the zone id.
            return "${format.format(at(hour, day))} – ${format.format(at(hour, day).plusSeconds(1800))}\nAsia/Bangkok"
        }

        /**
         * A JSON fragment without braces, spliced into request bodies; Instant.toString writes
         * ISO-8601 in UTC with a trailing Z.
         */
        private fun window(hour: Int) = """"startsAt":"${at(hour)}","endsAt":"${at(hour).plusSeconds(1800)}","timezone":"Asia/Bangkok""""
    }

    @get:Rule val phone = AppDriver()

    /**
     * Returns "data" untyped because it can be an object or an array; callers cast it.
     */
    private fun ben(method: String, path: String, json: String? = null) = JSONObject(phone.asMember("ben@example.com", "ben-pass-1", method, path, json)).get("data")

    /** Sets the platform date picker, then the time picker it opens, to [time], tapping OK on each. */
    private fun pick(time: LocalDateTime) {
        phone.date(time.toLocalDate())
        phone.time(time.toLocalTime())
    }

    @Test
    fun j44_memberServicesCaseReplyCancelAndRecover() {
        phone.signIn("ellis@example.com", "ellis-pass-1")
        phone.tap("Settings")
        phone.tap("Member services")
        phone.tap("Request member services")
        phone.type("Subject", "Province on my profile")
        phone.type("Message", "How do I change the province shown on my profile?")
        phone.tap("I accept the member service terms.")
        phone.tap("Submit")
        // A new request starts in the Open state.
        assertTrue(phone.screenText(), "Province on my profile" in phone.screenText() && "Support · Open" in phone.screenText())
        phone.type("Reply", "I moved to Chiang Rai last month.")
        phone.tap("Send reply")
        assertTrue(phone.screenText(), "I moved to Chiang Rai last month." in phone.screenText())
        phone.tap("Cancel request")
        // Cancelling needs this confirmation before the status changes.
        phone.tap("Yes, cancel")
        assertTrue(phone.screenText(), "Support · Cancelled" in phone.screenText())
        // The server is out of reach when the next request goes; the app keeps it and sends it later.
        phone.back()
        // Takes the phone offline so the submission cannot reach the server.
        phone.offline()
        // The finally block brings the phone back online even when a step inside fails.
        try {
            phone.tap("Request member services")
            phone.type("Subject", "Photo review")
            phone.type("Message", "When will my new photo be reviewed?")
            phone.tap("I accept the member service terms.")
            phone.tap("Submit")
            // Leaves the form; the unsent request then shows as a card on the list.
            phone.tap("Cancel")
            assertTrue(phone.screenText(), "Unfinished request" in phone.screenText())
        } finally {
            phone.online()
        }
        // The recovery card's "Try again", below the list's own.
        phone.compose.onAllNodes(hasText("Try again") and hasClickAction())[1].performClick()
        // Lets the retried request reach the server and the list refresh.
        phone.settle()
        assertTrue(phone.screenText(), "Photo review" in phone.screenText() && "Support · Open" in phone.screenText())
    }

    @Test
    fun j45_acceptIntroductionAndSeeNotifications() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Introductions")
        // The introduction's text confirms the expected one is listed.
        assertTrue(phone.screenText(), "Food lovers on both coasts." in phone.screenText())
        phone.tap("Accept introduction")
        val screen = phone.screenText()
        // After accepting, the button is gone and exactly two lines read "accepted".
        assertTrue(screen, "Accept introduction" !in screen && screen.lines().count { it == "accepted" } == 2)
        phone.back()
        phone.tap("Notifications")
        // Accepting also posts a notification naming the other member.
        assertTrue(phone.screenText(), "You and Chai Srisuk can now plan a meeting." in phone.screenText())
    }

    @Test
    fun j46_bookFreeAppointmentFromIntroduction() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Introductions")
        phone.tap("Schedule appointment")
        // The booking goes on the day after tomorrow.
        val day = tomorrow.plusDays(1)
        // Opens the date field, which is labelled with tomorrow's ISO date in yyyy-MM-dd form.
        phone.tap(tomorrow.toString())
        phone.date(day)
        phone.tap("Show available times")
        // The slot label must match shown() exactly, including the locale and the zone line.
        phone.tap(shown(9, day))
        phone.tap("Book")
        assertTrue(phone.screenText(), shown(9, day) in phone.screenText() && "Status: confirmed" in phone.screenText())
        // Ben's own list holds the appointment; the match relies on the compact JSON that
        // org.json's toString writes, with no spaces.
        assertTrue(ben("GET", "me/appointments").toString().contains(""""startsAt":"${at(9, day)}""""))
    }

    @Test
    fun j47_manageAppointmentsWithTheOtherSide() {
        // Ben's introduction to Alice; first() throws if none exists.
        val intro = (ben("GET", "me/introductions") as JSONArray).let { list ->
            (0 until list.length()).map { list.getJSONObject(it) }.first { it.getJSONObject("profile").getString("id") == "mem-alice" }
        }
        // Ben books 15:00 to 15:30 tomorrow, then proposes 16:00 with a reason.
        val id = (ben("POST", "me/appointments", """{"introductionId":"${intro.getString("id")}",${window(15)}}""") as JSONObject).getString("id")
        ben("POST", "me/appointments/$id/reschedule", """{${window(16)},"reason":"Running late"}""")
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Appointments")
        // Both the booked time and the proposed time are listed.
        assertTrue(phone.screenText(), shown(15) in phone.screenText() && shown(16) in phone.screenText())
        phone.tap("Accept")
        // Accepting moves the appointment to 16:00, so the 15:00 window is gone.
        assertTrue(phone.screenText(), shown(16) in phone.screenText() && shown(15) !in phone.screenText())
        // Alice proposes 18:00; Ben declines it and proposes 17:00, which Alice declines.
        phone.tap("Reschedule")
        // The start field is labelled with LocalDateTime.toString, in yyyy-MM-ddTHH:mm form, here
        // ending in T16:00.
        phone.tap("Starts · ${tomorrow.atTime(16, 0)}")
        pick(tomorrow.atTime(18, 0))
        phone.type("Reason", "Dinner runs late")
        phone.tap("Send proposal")
        // Fetches afresh on each call, so its last use sees the status after cancelling.
        val appointment = { (ben("GET", "me/appointments") as JSONArray).let { list -> (0 until list.length()).map { list.getJSONObject(it) }.first { it.getString("id") == id } } }
        // The last proposal in the list, expected to be Alice's 18:00.
        val proposal = appointment().getJSONArray("rescheduleProposals").let { it.getJSONObject(it.length() - 1) }
        assertEquals(at(18).toString(), proposal.getString("startsAt"))
        // Ben declines Alice's proposal by its id, then proposes 17:00 in its place.
        ben("POST", "me/appointments/$id/reschedule/decline", """{"proposalId":"${proposal.getString("id")}"}""")
        ben("POST", "me/appointments/$id/reschedule", """{${window(17)},"reason":"Earlier works"}""")
        // Leaves the list and opens it again so it shows Ben's new proposal.
        phone.back()
        phone.tap("Appointments")
        phone.tap("Decline")
        // Declining keeps 16:00 and drops the 17:00 proposal.
        assertTrue(phone.screenText(), shown(16) in phone.screenText() && shown(17) !in phone.screenText())
        phone.tap("Cancel")
        phone.type("Reason", "Something came up")
        phone.tap("Yes, cancel")
        assertTrue(phone.screenText(), "Status: cancelled" in phone.screenText())
        // The server's record matches the screen.
        assertEquals("cancelled", appointment().getString("status"))
    }

    @Test
    fun j48_setAvailabilityWindows() {
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap("Settings")
        phone.tap("Appointments")
        phone.tap("Availability")
        // Dara starts with no windows.
        assertTrue(phone.screenText(), "You have not set any times." in phone.screenText())
        phone.tap("Add time window")
        phone.tap("Add time window")
        phone.tap("Add time window")
        // Moves a window's start from 19:00 tomorrow to 09:00 a week later.
        phone.tap("Starts · ${tomorrow.atTime(19, 0)}")
        pick(tomorrow.plusDays(7).atTime(9, 0))
        // Then moves its end from 21:00 tomorrow to 12:00 a week later.
        phone.tap("Ends · ${tomorrow.atTime(21, 0)}")
        pick(tomorrow.plusDays(7).atTime(12, 0))
        phone.tap("Add time window")
        phone.tap("Save availability")
        assertTrue(phone.screenText(), "Availability saved to your account" in phone.screenText())
        val saved = JSONObject(phone.asMember("dara@example.com", "dara-pass-1", "GET", "me/availability")).getJSONObject("data").getJSONArray("windows")
        // Two windows come back: the first starts tomorrow at 19:00, and the second ends at the
        // moved 12:00.
        assertEquals(2, saved.length())
        assertEquals(at(19).toString(), saved.getJSONObject(0).getString("startsAt"))
        assertEquals(tomorrow.plusDays(7).atTime(12, 0).atZone(bangkok).toInstant().toString(), saved.getJSONObject(1).getString("endsAt"))
    }
}

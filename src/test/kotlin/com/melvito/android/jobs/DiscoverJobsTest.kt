/*
 * Drives the app through AppDriver against a local server that is started once for the class,
 * checking both the screen and the server state. Each test signs in through phone, taps controls
 * by their visible text, and reads or changes data for other members through asMember. Expected
 * profile headings carry an age worked out on the day the test runs. afterMembershipLapses moves
 * the server clock forward for one block and always resets it afterwards.
 */
package com.melvito.android.jobs

import androidx.compose.ui.test.hasContentDescription
import com.melvito.android.AppDriver
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.Period
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs J9–J15: discover with placements, filters, a profile, favourites, report, block, partner preferences. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class DiscoverJobsTest {
    companion object {
        /**
         * One server serves every test in the class; the AppDriver rule below is created again for
         * each test.
         */
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }

        /**
         * Period.between counts whole years, so for a birth date of 1989-09-30 the age is one
         * lower on any day before 30 September than the plain year difference.
         */
        private fun heading(name: String, born: String) = "$name, ${Period.between(LocalDate.parse(born), LocalDate.now()).years}"
        private val ben = heading("Ben Wong", "1989-09-30")
        private val chai = heading("Chai Srisuk", "1991-01-22")
        private val dara = heading("Dara Nguyen", "1996-07-08")
        private val ellis = heading("Ellis Moore", "1985-11-19")
    }

    @get:Rule val phone = AppDriver()

    /**
     * get returns an untyped value, so callers cast it to JSONObject or JSONArray.
     */
    private fun data(answer: String) = JSONObject(answer).get("data")

    /** Whether the picture described as [description] is drawn, not its placeholder icon. */
    private fun pictureShown(description: String) =
        phone.compose.onAllNodes(hasContentDescription(description)).fetchSemanticsNodes().any { it.size.width > 100 }

    /** The membership lapses on the server (its entitlements last 30 days) while [block] runs. */
    private fun afterMembershipLapses(block: () -> Unit) {
        // 31 days is one day past the membership length, so entitlements read as lapsed; the
        // finally restores the system clock even when block fails.
        AppDriver.server.clock = Clock.offset(Clock.systemUTC(), Duration.ofDays(31))
        try { block() } finally { AppDriver.server.clock = Clock.systemUTC() }
    }

    private fun assertInOrder(screen: String, vararg texts: String) {
        var from = 0
        // Each search starts just after the end of the previous match. A text listed twice, such
        // as ben in j9, must therefore appear twice, once in each section.
        texts.forEach { text -> from = screen.indexOf(text, from).also { assertTrue("$text after $from:\n$screen", it >= 0) } + text.length }
    }

    @Test
    fun j9_browseProfilesWithPlacementSections() {
        // Ben buys a placement with a quote and then the placement, so he shows under Boost as
        // well as in the general list.
        val quote = data(phone.asMember("ben@example.com", "ben-pass-1", "POST", "placements/quote", """{"productId":"boost-hour"}""")) as JSONObject
        phone.asMember("ben@example.com", "ben-pass-1", "POST", "placements", """{"quoteId":"${quote.getString("quoteId")}","paidPlacementAccepted":true}""")
        phone.signIn("alice@example.com", "alice-pass-1")
        assertInOrder(phone.screenText(), "Discover", "Boost", ben, "Other profiles", ben, dara)
    }

    @Test
    fun j10_filterProfilesAndRefreshAccess() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Filters")
        phone.type("Province", "Chiang Mai")
        phone.tap("Apply filters")
        phone.tap("Filters")
        var screen = phone.screenText()
        // Chiang Mai keeps Ben and Ellis and drops Dara and Chai.
        assertTrue(screen, ben in screen && ellis in screen && dara !in screen && chai !in screen)
        phone.tap("Filters")
        phone.type("Occupation", "Teacher")
        phone.tap("Apply filters")
        phone.tap("Filters")
        screen = phone.screenText()
        // Adding the Teacher occupation narrows the list to exclude Ellis.
        assertTrue(screen, ben in screen && ellis !in screen)
        afterMembershipLapses {
            phone.tap("Filters")
            phone.tap("Refresh access status")
            screen = phone.screenText()
            // Once the lapse is refreshed, the advanced filter is kept but Ben is no longer
            // listed.
            assertTrue(screen, "Advanced search needs an active membership." in screen && "Your advanced filters are kept" in screen && ben !in screen)
            phone.tap("Clear advanced filters")
            phone.tap("Filters")
            screen = phone.screenText()
            // After clearing, the list matches the Chiang Mai result again, so the province filter
            // survives while the occupation filter is dropped.
            assertTrue(screen, ben in screen && ellis in screen && dara !in screen)
        }
    }

    @Test
    fun j11_openProfileWithPhotosAndAlbumPolledWhileOpen() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap(ben)
        val screen = phone.screenText()
        assertInOrder(screen, ben, "Chiang Mai", "About me", "Science teacher", "Teacher", "Private album")
        assertTrue(screen, "Bachelor's degree" in screen)
        // A drawn picture is wider than 100 px, which tells it apart from the placeholder icon.
        assertTrue(pictureShown("Ben on Doi Suthep"))
        // Ben takes his photo down while Alice looks; the open profile catches up on its next poll.
        val photos = data(phone.asMember("ben@example.com", "ben-pass-1", "GET", "me/photos")) as org.json.JSONArray
        val photo = (0 until photos.length()).map { photos.getJSONObject(it) }.first { it.getString("title") == "Ben on Doi Suthep" }
        phone.asMember("ben@example.com", "ben-pass-1", "DELETE", "me/photos/${photo.getString("id")}")
        // Deleting the photo on the server does not change the open screen straight away.
        assertTrue(pictureShown("Ben on Doi Suthep"))
        // Sixteen seconds is enough for the next poll to pick up the deletion.
        phone.waitSeconds(16.0)
        assertFalse(phone.compose.onAllNodes(hasContentDescription("Ben on Doi Suthep")).fetchSemanticsNodes().isNotEmpty())
    }

    @Test
    fun j12_favouriteAndSeeSavedProfiles() {
        phone.signIn("ellis@example.com", "ellis-pass-1")
        phone.tap(ben)
        phone.tapIcon("Saved")
        phone.tap("Saved")
        assertInOrder(phone.screenText(), "Saved", ben)
        phone.tapIcon("Remove from saved")
        assertTrue(phone.screenText().contains("No saved profiles yet."))
        // The server list of favourites is empty too, not just the screen.
        assertEquals(0, (data(phone.asMember("ellis@example.com", "ellis-pass-1", "GET", "me/favourites")) as org.json.JSONArray).length())
    }

    @Test
    fun j13_reportProfile() {
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap(chai)
        phone.tap("Report")
        phone.type("Reason for the report", "Asked me to send money")
        phone.tap("Submit report")
        assertTrue(phone.screenText(), "Report sent to the safety team" in phone.screenText())
    }

    @Test
    fun j14_blockProfileBackToDiscover() {
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap(ellis)
        phone.tap("Block")
        // The second tap confirms the block.
        phone.tap("Block")
        val screen = phone.screenText()
        assertTrue(screen, "Members you might like to meet." in screen && ben in screen && ellis !in screen)
        // The blocked profile is missing from the server's profile list as well.
        assertFalse(phone.asMember("dara@example.com", "dara-pass-1", "GET", "profiles").contains("Ellis"))
    }

    @Test
    fun j15_partnerPreferencesSaveAndClearAdvanced() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Partner preferences")
        // These are Alice's preferences as they are before any change.
        assertInOrder(phone.screenText(), "Partner preferences", "Age 28 to 42", "English")
        phone.tap("Master's degree")
        phone.tap("Save preferences")
        val prefs = { data(phone.asMember("alice@example.com", "alice-pass-1", "GET", "me/preferences")) as JSONObject }
        // The Master's degree option is saved under the value master.
        assertEquals("[\"master\"]", prefs().getJSONArray("education").toString())
        afterMembershipLapses {
            phone.tap("Refresh access status")
            assertTrue(phone.screenText(), "Your saved advanced requirements are kept" in phone.screenText())
            phone.tap("Clear advanced search data")
            // The clear action is tapped twice: the second tap confirms it.
            phone.tap("Clear advanced search data")
            assertFalse(phone.screenText(), "Your saved advanced requirements are kept" in phone.screenText())
            assertEquals(0, prefs().getJSONArray("education").length())
            // Clearing removes only the advanced education requirement; languages stay.
            assertEquals("[\"English\"]", prefs().getJSONArray("languages").toString())
        }
    }
}

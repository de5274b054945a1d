/*
 * Robolectric tests that drive the app through the AppDriver rule against one test server per
 * class, started before the first test and stopped after the last. Each test signs in, taps
 * through screens by their visible text, and then checks results in two ways: in the screen text,
 * and through the server. On the server side it either makes API calls as a member or reads and
 * seeds the server's data under its lock. Media uploads use a generated JPEG and a short WAV clip
 * registered as a gallery video, with its duration set through Robolectric's metadata shadow.
 */
package com.melvito.android.jobs

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import androidx.core.view.children
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.melvito.android.AppDriver
import com.melvito.backend.Media
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** J23–J25: editing the own profile, own photos and intro video, and another member's protected media. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class ProfileMediaJobsTest {
    companion object {
        /**
         * Runs once before any test of the class, and every test here needs the server running.
         */
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }

        /** Half a second of silence as a WAV file: it stands in for a video, as no video decoder runs here. */
        val clip: ByteArray = ByteBuffer.allocate(44 + 8000).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".toByteArray()).putInt(36 + 8000)
            .put("WAVEfmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(8000).array()
    }

    /**
     * A fresh driver for each test; every tap, wait and server call below goes through it.
     */
    @get:Rule val phone = AppDriver()

    /**
     * Searches the whole screen text as one string, so a match inside a longer line also counts;
     * the failure message prints the full screen text.
     */
    private fun see(text: String) = assertTrue("\"$text\" not on the screen:\n${phone.screenText()}", text in phone.screenText())

    private fun gone(text: String) = assertFalse("\"$text\" still on the screen:\n${phone.screenText()}", text in phone.screenText())

    /** How many times [text] is listed, besides the title field that still holds it. */
    private fun listed(text: String) = phone.screenText().lines().count { it == text } - 1

    /**
     * Calls the server's API as the given member, outside the app, and returns the response's
     * "data" object; org.json throws if the response has none.
     */
    private fun member(email: String, password: String, method: String, path: String) =
        JSONObject(phone.asMember(email, password, method, path)).getJSONObject("data")

    /** From the settings list to the screen named [link], once the change of screen is over. */
    private fun settings(link: String) {
        phone.tap("Settings")
        phone.tap(link)
        // Waits for the change of screen to finish, so the next tap or check sees the new screen.
        phone.waitSeconds(1.0)
    }

    /** The clip as a gallery video of the phone named [name], its length (500 ms) as the system reports it. */
    private fun galleryVideo(name: String): Uri {
        // A fresh temporary directory per call, so the file carries exactly [name] even when two
        // calls use the same name.
        val file = File(Files.createTempDirectory("gallery").toFile(), name).apply { writeBytes(clip) }
        val uri = phone.galleryVideo(file)
        // For this uri, MediaMetadataRetriever's duration key now reads "500", so any duration
        // check sees 500 ms.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "500")
        return uri
    }

    /** The player of the video on the screen. */
    private fun player(): Player? {
        var found: Player? = null
        // Depth-first over the view tree. A PlayerView's own children are not searched, and if
        // several PlayerViews exist the last one visited is kept.
        fun walk(view: View) { if (view is PlayerView) found = view.player else (view as? ViewGroup)?.children?.forEach(::walk) }
        // onActivity runs the walk against the live activity, starting from its window's root
        // view.
        phone.compose.activityRule.scenario.onActivity { walk(it.window.decorView) }
        // Null when no PlayerView is on the screen.
        return found
    }

    @Test
    fun j23_editProfileSaveVisibilityAndSubmitDetailsForReview() {
        phone.signIn("alice@example.com", "alice-pass-1")
        settings("Profile settings")
        // Matches only the toggleable node with this text, so a plain label with the same words
        // does not match.
        val age = phone.compose.onNode(hasText("Show my age") and isToggleable())
        // Precondition: age is shown before the test flips it off.
        assertEquals(ToggleableState.On, age.fetchSemanticsNode().config[SemanticsProperties.ToggleableState])
        phone.tap("Show my age")
        phone.tap("Save changes")
        see("Saved to your account")
        // As seen by another member, Alice's profile no longer carries an age; isNull holds
        // whether the key is missing or holds JSON null.
        assertTrue(member("ben@example.com", "ben-pass-1", "GET", "profiles/mem-alice").isNull("age"))
        phone.type("Occupation", "Landscape architect")
        phone.tap("Submit review")
        see("Submitted for review")
        val mine = member("alice@example.com", "alice-pass-1", "GET", "me/profile")
        assertEquals("Landscape architect", mine.getString("occupation"))
        // The test expects the status to read approved right after submission.
        assertEquals("approved", mine.getString("status"))
    }

    @Test
    fun j24_uploadAndDeletePhotoAndIntroVideoWithSubtitles() {
        phone.signIn("alice@example.com", "alice-pass-1")
        settings("Photos")
        phone.type("Title", "Sunday market")
        phone.tap("Choose photo")
        val photo = File.createTempFile("market", ".jpg")
        // A 64 by 48 solid green JPEG at quality 90, written before it is picked.
        photo.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(90, 160, 70)) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        phone.pick(photo)
        // Gives the upload time to finish before counting.
        phone.waitSeconds(1.0)
        // Example: the title field plus one listed photo gives two matching lines; minus one, that
        // is 1.
        assertEquals(phone.screenText(), 1, listed("Sunday market"))
        // The newest photo is the last one listed.
        phone.compose.onAllNodes(hasText("Delete photo") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Lets the deletion and the redraw finish before the list is counted again.
        phone.settle()
        // Only the title field still holds the text, so no photo with that title remains.
        assertEquals(phone.screenText(), 0, listed("Sunday market"))
        // The intro video, within the limits the media configuration allows.
        phone.tap("Introduction video")
        // The length limit the screen states, checked before a video is chosen.
        see("Up to 120 seconds.")
        phone.type("Title", "Hello from Alice")
        phone.tap("Choose video")
        // The 500 ms clip, given an mp4 name although its bytes are WAV.
        phone.pick(galleryVideo("hello.mp4"))
        phone.waitSeconds(1.0)
        assertEquals(phone.screenText(), 1, listed("Hello from Alice"))
        phone.tap("Create subtitles")
        phone.tap("Review and agree")
        // Subtitle creation only starts here; the test checks the processing state, not a finished
        // result.
        see("Subtitles: processing")
        phone.tap("Delete video")
        assertEquals(phone.screenText(), 0, listed("Hello from Alice"))
    }

    @Test
    fun j25_seeProtectedPhotosAndPlayProtectedVideo() {
        val server = AppDriver.server
        // Edits the server's media map while holding server.lock, so the change does not
        // interleave with other code that takes this lock.
        synchronized(server.lock) {
            // Seeds Ben's intro video straight into the server, already approved and holding the
            // clip's bytes, so no upload through the app is needed.
            server.chat.media["media-ben-intro"] = Media("media-ben-intro", "mem-ben", "intro_video", "video/mp4", clip.size.toLong(), "Ben says hello", null)
                .apply { bytes = clip; status = "approved" }
        }
        phone.signIn("alice@example.com", "alice-pass-1")
        // The first clickable node whose text contains Ben's name.
        phone.compose.onAllNodes(hasText("Ben Wong", substring = true) and hasClickAction())[0].performClick()
        // Two seconds for the profile's images and video to load.
        phone.waitSeconds(2.0)
        // Ben's photo (solid #4F7CAC) is drawn; his private album stays locked.
        val screen = BitmapFactory.decodeFile(phone.shot("j25-profile").path)
        // Scans every fourth pixel in both directions for an exact match of the photo's colour;
        // one hit anywhere on the screenshot passes.
        assertTrue((0 until screen.height step 4).any { y -> (0 until screen.width step 4).any { x -> screen.getPixel(x, y) == Color.rgb(0x4F, 0x7C, 0xAC) } })
        see("Private photo")
        // Fails with a NullPointerException if no PlayerView is on the screen.
        val video = player()!!
        video.play()
        phone.waitSeconds(2.0)
        assertNull(video.playerError)
        // The clip lasts half a second, so after two seconds the player may already have ended;
        // either state shows the clip loaded and played without error.
        assertTrue(video.playbackState in setOf(Player.STATE_READY, Player.STATE_ENDED))
        gone("The video is not available.")
    }
}

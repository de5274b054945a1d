/*
 * Drives the app's messaging screens under Robolectric through the AppDriver rule, while the other
 * member's side of each conversation is played by calling the server as Ben or Chai through
 * asMember. The server is started once for the class and stopped after all its tests. Each test
 * signs a member in, moves through the inbox and chat by visible labels, and checks both the
 * screen text and the JSON the server returns. chatId and lastMessage read Ben's view of his
 * conversation with Alice, so checks on what was sent depend on the server listing messages oldest
 * first.
 */
package com.melvito.android.jobs

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import com.melvito.android.AppDriver
import java.io.File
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
import org.robolectric.annotation.GraphicsMode

/** J16–J22: the inbox and the chat, with the other member played through the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class MessageJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    /**
     * JUnit 4 builds a new test instance for each test method, so each test gets its own driver.
     */
    @get:Rule val phone = AppDriver()

    /**
     * The check is a substring match on the whole screen text, so "Ben" would also pass on "Ben
     * Wong". The failure message carries the full screen for diagnosis.
     */
    private fun see(text: String) = assertTrue("\"$text\" not on the screen:\n${phone.screenText()}", text in phone.screenText())

    /** Taps the first clickable node whose text contains [name] (headings end with the age), once it is shown. */
    private fun tapContaining(name: String) {
        val matcher = hasText(name, substring = true) and hasClickAction()
        // Polls up to 20 times at 0.25 s, about 5 s in all. If the node never appears, the [0] on
        // the next line fails.
        for (attempt in 1..20) if (phone.compose.onAllNodes(matcher).fetchSemanticsNodes().isEmpty()) phone.waitSeconds(0.25)
        phone.compose.onAllNodes(matcher)[0].performClick()
        phone.settle()
    }

    /** Opens the inbox, lets the screen change finish, and opens the conversation with [name]. */
    private fun openChat(name: String) {
        phone.tap("Inbox")
        // The one-second wait lets the tab change finish. Without it, hasField could still see the
        // screen being left.
        phone.waitSeconds(1.0)
        // The tab brings back a chat left open under it.
        if (!phone.hasField("Write a message")) tapContaining(name)
    }

    /**
     * Parses the whole response body, so callers pick "data" out themselves.
     */
    private fun member(email: String, password: String, method: String, path: String, json: String? = null) =
        JSONObject(phone.asMember(email, password, method, path, json))

    private fun ben(method: String, path: String, json: String? = null) = member("ben@example.com", "ben-pass-1", method, path, json)

    /** The id of Ben's conversation with Alice. */
    private fun chatId(): String {
        val list = ben("GET", "conversations").getJSONArray("data")
        // first throws if Ben has no conversation whose profile id is mem-alice.
        return (0 until list.length()).map { list.getJSONObject(it) }.first { it.getJSONObject("profile").getString("id") == "mem-alice" }.getString("id")
    }

    /**
     * Takes the last element of "data" as the newest message. An empty list makes the index -1 and
     * the call throws.
     */
    private fun lastMessage(id: String) = ben("GET", "conversations/$id/messages").getJSONArray("data").let { it.getJSONObject(it.length() - 1) }

    /** Answers the open photo picker with a small JPEG, as the user choosing it. */
    private fun pickPhoto() {
        val file = File.createTempFile("market", ".jpg")
        // A 48×48 bitmap filled with one colour is written as JPEG at quality 90. use closes the
        // stream before the file is handed to pick.
        file.outputStream().use { Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 120, 80)) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        phone.pick(file)
    }

    @Test
    fun j16_inboxShowsLastMessageAndUnreadCount() {
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap("Inbox")
        see("Chai Srisuk")
        see("สวัสดีครับ ยินดีที่ได้รู้จัก")
        // The unread count is checked as a screen line equal to exactly "1". A "1" inside longer
        // text does not count.
        assertTrue(phone.screenText(), "1" in phone.screenText().lines())
    }

    @Test
    fun j17_startConversationFromProfileLandsInChat() {
        phone.signIn("ellis@example.com", "ellis-pass-1")
        tapContaining("Ben Wong")
        phone.tap("Start conversation")
        phone.type("Write a message", "Hello Ben, I am Ellis.")
        phone.tap("Send")
        see("Ben Wong")
        see("Hello Ben, I am Ellis.")
        val list = ben("GET", "conversations").getJSONArray("data")
        assertTrue(list.toString(), (0 until list.length()).any { list.getJSONObject(it).getJSONObject("profile").getString("id") == "mem-ellis" })
    }

    @Test
    fun j18_readConversationMarkedReadWithPresenceAndTyping() {
        val id = chatId()
        // Ben posts before Alice signs in, so the message is still unread when she opens the chat.
        ben("POST", "conversations/$id/messages", """{"text":"Green curry on Saturday?"}""")
        phone.signIn("alice@example.com", "alice-pass-1")
        openChat("Ben Wong")
        see("Green curry on Saturday?")
        phone.scrollTo("Hi Alice! Your market photos look great.")
        see("Hi Alice! Your market photos look great.")
        see("Live updates")
        // A non-null readAt on the server shows that opening the chat marked Ben's message as
        // read.
        assertFalse(lastMessage(id).isNull("readAt"))
        ben("POST", "presence", """{"conversationId":"$id","typing":true}""")
        see("Typing…")
    }

    @Test
    fun j19_sendMessageAndRetryFromOutboxAfterFailure() {
        val id = chatId()
        phone.signIn("alice@example.com", "alice-pass-1")
        openChat("Ben Wong")
        phone.type("Write a message", "Shall we meet at the market?")
        phone.tap("Send")
        assertEquals("Shall we meet at the market?", lastMessage(id).getString("text"))
        // The next one is sent while the phone is offline.
        phone.offline()
        phone.type("Write a message", "Bring your curry paste.")
        phone.tap("Send")
        // Not sent: it stays in the composer only.
        assertEquals(phone.screenText(), 1, phone.screenText().lines().count { it == "Bring your curry paste." })
        phone.online()
        // RetryWorker sends it from the outbox, the phone being online, within its first backoff (30 s).
        for (attempt in 1..40) if (lastMessage(id).getString("text") != "Bring your curry paste.") phone.waitSeconds(1.0)
        assertEquals("Bring your curry paste.", lastMessage(id).getString("text"))
        phone.waitSeconds(1.0)
        // Two matching lines are now expected, one more than while offline, once the sent message
        // shows in the chat.
        assertEquals(phone.screenText(), 2, phone.screenText().lines().count { it == "Bring your curry paste." })
    }

    @Test
    fun j20_attachRestoreAndRemovePhotos() {
        val id = chatId()
        phone.signIn("alice@example.com", "alice-pass-1")
        openChat("Ben Wong")
        phone.tap("Attach photo")
        pickPhoto()
        see("Photo ready to send")
        phone.tap("Remove attachment")
        assertFalse(phone.screenText(), "Photo ready to send" in phone.screenText())
        // Removing the photo keeps it under Unsent photos, and Restore brings it back into the
        // composer.
        phone.tap("Unsent photos")
        phone.tap("Restore")
        see("Photo ready to send")
        phone.tap("Send")
        assertFalse(phone.screenText(), "Photo ready to send" in phone.screenText())
        // The server's newest message must carry exactly one attachment.
        assertEquals(1, lastMessage(id).getJSONArray("attachments").length())
        assertFalse(phone.screenText(), "Attachment unavailable" in phone.screenText())
    }

    @Test
    fun j21_translateAndAutomaticTranslationWithConsent() {
        // A lambda keeps Chai's credentials in one place, with the same argument order as ben.
        val chai = { method: String, path: String, json: String? -> member("chai@example.com", "chai-pass-1", method, path, json) }
        // Chai opens a conversation with mem-ellis, and its id is read from the response's "data".
        val id = chai("POST", "conversations", """{"profileId":"mem-ellis"}""").getJSONObject("data").getString("id")
        chai("POST", "conversations/$id/messages", """{"text":"ยินดีที่ได้รู้จักครับ"}""")
        phone.signIn("ellis@example.com", "ellis-pass-1")
        openChat("Chai Srisuk")
        phone.tap("Translate")
        see("Machine translation")
        // Expects the original text prefixed with "[en] ", so this depends on the server returning
        // its translation in that form.
        see("[en] ยินดีที่ได้รู้จักครับ")
        // Automatic translation asks for consent before it is turned on.
        phone.tap("Settings")
        phone.tap("Translation")
        phone.tap("Automatic translation")
        phone.tap("Turn on")
        // Reads Ellis's setting back from the server to confirm that Turn on saved it.
        assertTrue(member("ellis@example.com", "ellis-pass-1", "GET", "me/translation-settings").getJSONObject("data").getBoolean("automatic"))
        openChat("Chai Srisuk")
        see("Automatic translation is on.")
        chai("POST", "conversations/$id/messages", """{"text":"ชอบกาแฟไหมครับ"}""")
        phone.waitSeconds(1.0)
        // This message arrives while the chat is open and must appear translated without a tap on
        // Translate.
        see("[en] ชอบกาแฟไหมครับ")
    }

    /**
     * Overrides the class's 1600dp height with 740dp, so eight messages overflow the screen.
     */
    @Test
    @Config(qualifiers = "w360dp-h740dp-xhdpi")
    fun j22_messageFromBenArrivesWhileChatIsOpen() {
        val id = chatId()
        // More messages than the screen holds: the chat shows the newest as it opens, and each one sent or arriving.
        (1..8).forEach { ben("POST", "conversations/$id/messages", """{"text":"Stall $it at the market has limes."}""") }
        phone.signIn("alice@example.com", "alice-pass-1")
        openChat("Ben Wong")
        // Seeing message 8 shows the chat opened scrolled to the newest message.
        see("Stall 8 at the market has limes.")
        ben("POST", "conversations/$id/messages", """{"text":"I just found fresh galangal."}""")
        phone.waitSeconds(1.0)
        see("I just found fresh galangal.")
        phone.type("Write a message", "See you at ten then!")
        phone.tap("Send")
        see("See you at ten then!")
    }
}

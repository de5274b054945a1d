/*
 * Robolectric tests of push notifications, driven through AppDriver against a test server started
 * once per class. Helpers flip the switches on the notification settings screen and then read back
 * what the server stores for the member's devices. The tests poll for that because a change
 * reaches the server only after the phone is online and the app has synced. The message and call
 * tests make Ben act through direct API calls and deliver a push to the phone as a map of fields.
 * They then check the newest posted notification and the screen it opens.
 */
package com.melvito.android.jobs

import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performClick
import com.melvito.android.AppDriver
import java.time.Instant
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** J33–J35: the device's push registration and preferences; message and call pushes and their notifications. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1600dp-xhdpi")
class PushJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    @get:Rule val phone = AppDriver()

    /** Signs in; the phone is online, so work waiting for a connection runs. */
    private fun signIn(email: String, password: String) {
        phone.signIn(email, password)
        // Marks the network as connected, so work queued until a connection exists can run.
        phone.networkConnected()
    }

    private fun see(text: String) = assertTrue("\"$text\" not on the screen:\n${phone.screenText()}", text in phone.screenText())

    /**
     * Polls at most 20 times, 0.25 s apart, so about five seconds. It never fails on its own; the
     * assertion after it does.
     */
    private fun waitUntil(done: () -> Boolean) { for (attempt in 1..20) if (!done()) phone.waitSeconds(0.25) }

    /**
     * Ben's side of a conversation or call, made straight on the API; returns the response's
     * "data" object.
     */
    private fun ben(method: String, path: String, json: String? = null) =
        JSONObject(phone.asMember("ben@example.com", "ben-pass-1", method, path, json)).getJSONObject("data")

    /** Opens the notification settings from the settings list. */
    private fun openNotificationSettings() {
        phone.tap("Settings")
        phone.tap("Message notifications")
        phone.waitSeconds(1.0)
    }

    /** Flips the switch labelled [label] to [on] unless it already is (the stored choice outlives a test); the phone is online. */
    private fun turn(label: String, on: Boolean) {
        val node = phone.compose.onNode(hasText(label) and isToggleable())
        // Clicks only when the current state differs from [on]. Example: a switch that is On, with
        // on=false, gives true != false, so it is clicked; a switch that is Off, with on=false, is
        // left alone.
        if ((node.fetchSemanticsNode().config[SemanticsProperties.ToggleableState] == ToggleableState.On) != on) node.performClick()
        // Lets the changed preference be sent to the server.
        phone.networkConnected()
    }

    /** The notification choices of [memberId]'s registered devices, as the server keeps them. */
    private fun devices(memberId: String) = AppDriver.server.let { server ->
        synchronized(server.lock) { server.accounts.members.getValue(memberId).devices.values.map {
            // One line per registered device; org.json's getBoolean throws if either kind is
            // missing.
            it.getJSONObject("notifications").let { kinds -> "calls=${kinds.getBoolean("calls")} messages=${kinds.getBoolean("messages")}" }
        } }
    }

    /** The text of the newest posted notification. */
    private fun newestNotification(): String? {
        val manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)
        // Picks the notification with the latest when-time and returns its text extra. Returns
        // null when nothing is posted or the notification has no text.
        return manager.activeNotifications.maxByOrNull { it.notification.`when` }?.notification?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    /**
     * Ten minutes from now as an ISO-8601 instant, so the push is still valid when the phone
     * receives it.
     */
    private fun expiry() = Instant.now().plusSeconds(600).toString()

    @Test
    fun j33_registerDeviceAndTurnNotificationsOnAndOff() {
        signIn("dara@example.com", "dara-pass-1")
        openNotificationSettings()
        turn("Call notifications", false)
        turn("Message notifications", false)
        // With both kinds off, the device is not registered at all, so the server lists no device.
        waitUntil { devices("mem-dara").isEmpty() }
        assertEquals(emptyList<String>(), devices("mem-dara"))
        turn("Message notifications", true)
        waitUntil { devices("mem-dara").isNotEmpty() }
        // Turning messages on by itself registers the device again, with calls still off.
        assertEquals(listOf("calls=false messages=true"), devices("mem-dara"))
        turn("Call notifications", true)
        waitUntil { devices("mem-dara") == listOf("calls=true messages=true") }
        assertEquals(listOf("calls=true messages=true"), devices("mem-dara"))
        turn("Call notifications", false)
        turn("Message notifications", false)
        waitUntil { devices("mem-dara").isEmpty() }
        assertEquals(emptyList<String>(), devices("mem-dara"))
    }

    @Test
    fun j34_messagePushShowsNotificationThatOpensTheConversation() {
        signIn("alice@example.com", "alice-pass-1")
        openNotificationSettings()
        turn("Message notifications", true)
        // Ben opens a conversation with Alice; the push carries its id.
        val id = ben("POST", "conversations", """{"profileId":"mem-alice"}""").getString("id")
        ben("POST", "conversations/$id/messages", """{"text":"Did you see the new noodle stall?"}""")
        // Leaves the current screen, so the conversation can only be reached later through the
        // notification.
        phone.tap("Discover")
        // nanoTime gives each push its own event id.
        phone.push(mapOf("type" to "message", "eventId" to "message-${System.nanoTime()}", "expiresAt" to expiry(), "conversationId" to id))
        waitUntil { newestNotification() != null }
        // The notification shows a generic line, not the message text.
        assertEquals("You have a new message.", newestNotification())
        phone.openNewestNotification()
        see("Did you see the new noodle stall?")
        assertTrue(phone.hasField("Write a message"))
    }

    @Test
    fun j35_callPushShowsNotificationThatOpensTheCall() {
        signIn("alice@example.com", "alice-pass-1")
        openNotificationSettings()
        turn("Call notifications", true)
        val conversation = ben("POST", "conversations", """{"profileId":"mem-alice"}""").getString("id")
        val call = ben("POST", "calls", """{"conversationId":"$conversation"}""").getString("id")
        phone.push(mapOf("type" to "incoming_call", "eventId" to "call-${System.nanoTime()}", "expiresAt" to expiry(), "callId" to call))
        waitUntil { newestNotification() != null }
        assertEquals("Incoming call", newestNotification())
        // The call screen is not shown before the notification is opened.
        assertFalse(phone.screenText(), "Calls are not recorded." in phone.screenText())
        phone.openNewestNotification()
        see("Calls are not recorded.")
        see("Ben Wong")
        // Ends the test by declining the call.
        phone.tap("Decline")
    }
}

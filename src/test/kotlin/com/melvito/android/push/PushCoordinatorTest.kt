/*
 * Tests PushCoordinator under Robolectric against LocalApi, a local HTTP endpoint answered per
 * method and path. A message push must pass checks on its event id and expiry before any request
 * is made or notification 703 is posted, and the posted notification opens MainActivity on its
 * conversation. Registration sends the push token, the platform and the stored push preferences.
 * Switching both preferences off deletes the device by the id sent at registration and replaces
 * the token. The coordinator shares one client, credential store and preferences repository with
 * the member repository, so preferences set in a test reach it.
 */
package com.melvito.android.push

import android.app.Application
import android.app.NotificationManager
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.FirebaseMessaging
import com.melvito.android.MainActivity
import com.melvito.android.data.ApiCallRepository
import com.melvito.android.data.ApiClient
import com.melvito.android.data.ApiMemberRepository
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.MessageOutboxDao
import com.melvito.android.data.PreferencesRepository
import com.melvito.android.data.ProfileCacheDao
import com.melvito.android.data.PushPreferences
import com.melvito.android.data.StoredSession
import java.lang.reflect.Proxy
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PushCoordinatorTest {
    /**
     * Canned answers go in answers under keys such as "GET conversations"; received and bodies
     * show what reached it.
     */
    private val api = LocalApi()
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A session for member-1 is stored before the client and repositories are built from this
     * store.
     */
    private val credentials = CredentialStore(context).apply { writeSession(StoredSession("token-1", memberId = "member-1")) }
    private val preferences = PreferencesRepository(context)
    private val push: PushCoordinator

    init {
        // A fresh WorkManager on this test's application, running its work on the calling thread.
        WorkManagerImpl.setDelegate(WorkManagerImpl(context, Configuration.Builder().setExecutor { it.run() }.build()))
        val client = ApiClient(credentials, api.baseUrl, allowCleartext = true)
        // The caches are proxies that fail on use, the pending-verification store has its own name
        // and key, and retries are never scheduled.
        val members = ApiMemberRepository(
            client, credentials, unused<ProfileCacheDao>(), preferences, unused<MessageOutboxDao>(),
            CredentialStore(context, "pending_verification", "ttm.pending_verification.v1"), scheduleRetry = {},
        )
        push = PushCoordinator(context, client, credentials, preferences, ApiCallRepository(client), members)
    }

    /**
     * Stops the local API after every test.
     */
    @After
    fun close() = api.close()

    @Test
    fun messagePushIsCheckedThenOpensItsConversation() = runBlocking {
        preferences.setPushPreferences(PushPreferences(calls = false, messages = true))
        // The answer to a conversations lookup, listing the conversation the pushes name.
        api.answers["GET conversations"] = 200 to """{"data":[{"id":"conversation-7","profile":{"id":"member-2","name":"Mali"},
            "lastMessage":{"text":"Hello"},"unreadCount":1}]}"""
        val soon = Instant.now().plusSeconds(600).toString()
        val manager = shadowOf(context.getSystemService(NotificationManager::class.java))

        // Differs from the accepted push below only by the space in its event id, and is refused.
        push.handle(mapOf("type" to "message", "eventId" to "event 1", "expiresAt" to soon, "conversationId" to "conversation-7"))
        // The expiry is 24 h 10 min ahead (86,400 + 600 s), more than a day away, so this push is
        // refused too.
        val late = Instant.now().plusSeconds(86_400 + 600).toString()
        push.handle(mapOf("type" to "message", "eventId" to "event-1", "expiresAt" to late, "conversationId" to "conversation-7"))
        // Neither refused push reached the API or posted a notification.
        assertTrue(api.received.isEmpty())
        assertNull(manager.getNotification(703))

        // Reuses event-1 from the refused late push, so a refusal does not mark the event as seen.
        push.handle(mapOf("type" to "message", "eventId" to "event-1", "expiresAt" to soon, "conversationId" to "conversation-7"))
        // The notification's content intent, unwrapped through its shadow to the Intent it would
        // start.
        val tap = shadowOf(manager.getNotification(703).contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, tap.component?.className)
        assertEquals("conversation-7", tap.getStringExtra("conversationId"))
    }

    @Test
    fun registrationSendsTokenAndPreferencesAndBothOffUnregisters() = runBlocking {
        api.answers["POST me/devices"] = 200 to """{"data":{"registered":true}}"""
        preferences.setPushPreferences(PushPreferences(calls = true, messages = false))
        push.register()
        val sent = JSONObject(api.bodies("POST me/devices").single())
        val token = currentToken()
        assertEquals(token, sent.getString("token"))
        assertEquals("android", sent.getString("platform"))
        assertTrue(sent.getJSONObject("notifications").getBoolean("calls"))
        assertFalse(sent.getJSONObject("notifications").getBoolean("messages"))

        // The device id is taken from the registration body, so the delete path matches what was
        // registered.
        val device = sent.getString("deviceId")
        api.answers["DELETE me/devices/$device"] = 200 to """{"data":{}}"""
        push.setPreferences(PushPreferences(calls = false, messages = false))
        assertEquals(1, api.bodies("DELETE me/devices/$device").size)
        // The push SDK's auto-init is switched off when the device unregisters.
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled)
        // The old token was deleted, so the push service issues a new one.
        assertNotEquals(token, currentToken())
    }

    /** The message caches are not on these paths: any call to one fails the test. */
    private inline fun <reified T> unused(): T = Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
        error("${method.name} is not used here")
    } as T

    /**
     * Returns the empty string unless the success listener has already run by the time
     * addOnSuccessListener returns, so the assertions need the token task to finish on this
     * thread.
     */
    private fun currentToken(): String {
        var token = ""
        FirebaseMessaging.getInstance().token.addOnSuccessListener { token = it }
        return token
    }
}

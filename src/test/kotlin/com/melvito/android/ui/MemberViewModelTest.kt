/*
 * Tests MemberViewModel with the real AppContainer, database and repositories against a seeded
 * StandInServer under Robolectric. Setup starts the server and points the app at it. It then makes
 * sure WorkManager is initialized, builds the model through a ViewModelStore and waits for session
 * restoring to end. The tests cover signing in and loading home, a failed send kept in the outbox
 * with its composer text, and a revoked session clearing the stored credentials and home data.
 */
package com.melvito.android.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.work.Configuration
import androidx.work.WorkManager
import com.melvito.android.AppContainer
import com.melvito.backend.StandInServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** MemberViewModel with the real container and repositories, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class MemberViewModelTest {
    private val server = StandInServer.fromSeed()
    private val store = ViewModelStore()
    /**
     * Kept so the tests can read the outbox database and the credential store directly.
     */
    private lateinit var container: AppContainer
    private lateinit var model: MemberViewModel

    @Before
    fun start() {
        server.start()
        System.setProperty("ttm.api.baseUrl", server.baseUrl)
        System.setProperty("ttm.api.cleartext", "true")
        val context = RuntimeEnvironment.getApplication()
        // The start-up provider that initializes WorkManager does not run under Robolectric.
        runCatching { WorkManager.getInstance(context) }.onFailure { WorkManager.initialize(context, Configuration.Builder().build()) }
        container = AppContainer(context)
        model = ViewModelProvider(store, MemberViewModel.Factory(container))[MemberViewModel::class.java]
        waitFor { !model.state.value.restoring }
    }

    @After
    fun stop() {
        // Cleared before the server stops, which cancels the model's work.
        store.clear()
        server.stop()
    }

    /** Runs the main looper until [done] holds; the requests themselves run on other threads. */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; state: ${model.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private fun signIn() {
        model.login("alice@example.com", "alice-pass-1")
        // Home counts as loaded once the member is set, sign-in is idle and profiles have arrived.
        waitFor { model.state.value.run { member != null && !busy && profiles.isNotEmpty() } }
    }

    @Test
    fun signInLoadsHome() {
        // A fresh container has no stored session to restore.
        assertNull(model.state.value.member)
        signIn()
        val state = model.state.value
        assertEquals("alice@example.com", state.member?.email)
        assertTrue(state.conversations.any { it.profile?.name?.startsWith("Ben") == true })
        // The signed-in member is left out of the profiles shown.
        assertTrue(state.profiles.none { it.id == state.member?.id })
        assertNull(state.error)
    }

    @Test
    fun failedSendWaitsInTheOutbox() {
        signIn()
        val conversation = model.state.value.conversations.first().id
        model.enterConversation(conversation)
        waitFor { model.state.value.messages.isNotEmpty() && !model.state.value.busy }
        // The server fails this conversation's sends with a 500, which is not final.
        server.route("POST", "conversations/$conversation/messages") { error("Message store unavailable") }
        model.setComposer("Are you free on Sunday?")
        model.send(conversation)
        // The failure shows as an error once sending has ended.
        waitFor { model.state.value.error != null && !model.state.value.sending }
        // Read straight from the outbox DAO for this member, inside runBlocking because the query
        // suspends.
        val queued = runBlocking { container.database.outbox().pending(model.state.value.member!!.id) }
        assertEquals(listOf("Are you free on Sunday?"), queued.map { it.text })
        // The composer keeps the text after the failed send.
        assertEquals("Are you free on Sunday?", model.state.value.composer)
    }

    @Test
    fun rejectedSessionEndsIt() {
        signIn()
        val member = model.state.value.member!!
        // Every session of the member is revoked, so the refresh fails too.
        server.closeAllSessions(member.id)
        // Any call that needs the session will do; it is refused, and the refresh fails.
        model.loadWallet()
        waitFor { model.state.value.member == null && !model.state.value.busy }
        assertNotNull(model.state.value.error)
        // The stored session is deleted along with the signed-in state.
        assertNull(container.credentials.readSession())
        assertTrue(model.state.value.profiles.isEmpty())
    }
}

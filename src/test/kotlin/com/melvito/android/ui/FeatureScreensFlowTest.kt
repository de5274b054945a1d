/*
 * Drives MemberViewModel with the real AppContainer against a seeded StandInServer under
 * Robolectric. Each test starts the server, points the app at it through system properties, builds
 * the model through a ViewModelStore and waits for session restoring to end. After each test the
 * store is cleared before the server stops. Requests run off the main thread, so waitFor pumps the
 * main looper until a condition holds or 15 s pass, and settle waits for the busy flags after each
 * action. Tests sign in with seeded accounts, call the screens' actions in order and check the
 * state each step leaves.
 */
package com.melvito.android.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.melvito.android.AppContainer
import com.melvito.backend.StandInServer
import java.time.Clock
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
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

/**
 * The MemberViewModel calls behind the earnings, placements, services and appointments screens
 * (J41, J42, J44, J46, J47), against the stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class FeatureScreensFlowTest {
    private val server = StandInServer.fromSeed()
    private val store = ViewModelStore()
    private lateinit var model: MemberViewModel

    @Before
    fun start() {
        server.start()
        System.setProperty("ttm.api.baseUrl", server.baseUrl)
        System.setProperty("ttm.api.cleartext", "true")
        model = ViewModelProvider(store, MemberViewModel.Factory(AppContainer(RuntimeEnvironment.getApplication())))[MemberViewModel::class.java]
        waitFor { !model.state.value.restoring }
    }

    @After
    fun stop() {
        // The store is cleared first, so the model's scope is cancelled before the server goes
        // away.
        store.clear()
        server.stop()
    }

    /**
     * Each round checks the 15 s deadline, runs what is posted to the main looper, then sleeps 20
     * ms while the background requests run; a timeout reports the current state.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; state: ${model.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /** Runs [action] and waits until the view model is idle again. */
    private fun settle(action: () -> Unit) {
        action()
        // Idle means none of busy, serviceMutationBusy or serviceLoading is set.
        waitFor { !model.state.value.busy && !model.state.value.serviceMutationBusy && !model.state.value.serviceLoading }
    }

    private fun signIn(email: String, password: String) {
        model.login(email, password)
        waitFor { model.state.value.run { member != null && !busy } }
    }

    @Test
    fun requestsAPayoutFromAQuote() {
        signIn("ben@example.com", "ben-pass-1")
        settle { model.loadEarnings() }
        settle { model.quotePayout(2_000) }
        // A 2000 minor-unit request is quoted at 1900 net.
        assertEquals(1_900L, model.state.value.payoutQuote!!.netMinor)
        settle { model.requestPayout() }
        val state = model.state.value
        // Requesting the payout uses up the quote, and the payout is recorded at the gross 2000.
        assertNull(state.payoutQuote)
        assertEquals(listOf(2_000L), state.earnings!!.payouts.map { it.amountMinor })
    }

    @Test
    fun anExpiredPlacementQuoteIsNotBought() {
        signIn("alice@example.com", "alice-pass-1")
        settle { model.loadPlacements() }
        val product = model.state.value.placements!!.catalogue.items.first { it.id == "boost-hour" }
        // Quoted by a server whose clock runs ten minutes behind, so the two-minute quote has
        // already lapsed when it reaches the member.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(-10))
        settle { model.quotePlacement(product) }
        settle { model.activatePlacement(false) }
        // The lapsed quote is refused with an error, and no placement becomes current.
        assertNotNull(model.state.value.error)
        assertNull(model.state.value.placements!!.catalogue.current)
        // With the clocks back in step, a fresh quote is bought.
        server.clock = Clock.systemUTC()
        settle { model.quotePlacement(product) }
        settle { model.activatePlacement(false) }
        assertEquals("boost-hour", model.state.value.placements!!.catalogue.current?.product?.id)
    }

    @Test
    fun opensRepliesToAndCancelsAServiceCase() {
        signIn("alice@example.com", "alice-pass-1")
        settle { model.loadServices() }
        val offer = model.state.value.services!!.offers.first { it.kind == "support" }
        settle { model.createService(offer, "Profile photos", "Please check why my photo is still in review.", true) }
        val case = model.state.value.serviceDetail!!.case
        settle { model.updateServiceReply("It is the second photo.") }
        settle { model.sendServiceReply() }
        // The opening message and the reply.
        assertEquals(2, model.state.value.serviceDetail!!.messages.size)
        settle { model.cancelService(model.state.value.serviceDetail!!.case) }
        // Cancelling closes the same case rather than removing it.
        assertTrue(model.state.value.serviceDetail!!.case.closed)
        assertEquals(case.id, model.state.value.serviceDetail!!.case.id)
    }

    @Test
    fun booksAFreeAppointmentInASharedSlotAndCancelsIt() {
        signIn("alice@example.com", "alice-pass-1")
        settle { model.loadActivity("introductions") }
        val introduction = model.state.value.activity.first { it.canSchedule }
        // Three days ahead in the zone the slots are asked for.
        val date = LocalDate.now(ZoneId.of("Asia/Bangkok")).plusDays(3).toString()
        settle { model.loadSlots(introduction.id, date, "Asia/Bangkok", 30) }
        val slot = model.state.value.sharedSlots!!.slots.first()
        settle { model.book(introduction.id, slot) }
        val booked = model.state.value.appointments.single()
        assertEquals(slot.startsAt, booked.startsAt)
        settle { model.cancelAppointment(booked.id, "Something came up") }
        // The cancelled appointment stays in the list, with status cancelled.
        assertEquals("cancelled", model.state.value.appointments.single().status)
    }
}

/*
 * Tests PaidAppointmentsViewModel under Robolectric against a seeded StandInServer. Setup signs a
 * seeded member in through a MemberViewModel from the same container and store. It builds the paid
 * model on the member id derived from that state and on its platform events, waits until the owner
 * id arrives, then loads the catalogue and bookings. One test quotes a slot, reserves it and
 * expects a single OpenBooking effect. The other clears the slot query while the answer is in
 * flight and expects the late answer to be dropped.
 */
package com.melvito.android.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melvito.android.AppContainer
import com.melvito.backend.StandInServer
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J49: booking a paid appointment through PaidAppointmentsViewModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class PaidAppointmentsViewModelTest {
    private val server = StandInServer.fromSeed()
    private val store = ViewModelStore()
    /**
     * Two days ahead in the zone the slots are asked for, fixed when the test instance is made.
     */
    private val date = LocalDate.now(ZoneId.of("Asia/Bangkok")).plusDays(2).toString()
    private lateinit var paid: PaidAppointmentsViewModel

    @Before
    fun start() {
        server.start()
        System.setProperty("ttm.api.baseUrl", server.baseUrl)
        System.setProperty("ttm.api.cleartext", "true")
        val container = AppContainer(RuntimeEnvironment.getApplication())
        val members = ViewModelProvider(store, MemberViewModel.Factory(container))[MemberViewModel::class.java]
        waitFor { !members.state.value.restoring }
        // Not awaited here: the owner id below only appears once the login has set a member.
        members.login("alice@example.com", "alice-pass-1")
        val factory = viewModelFactory {
            initializer { PaidAppointmentsViewModel(container.paidAppointments, container.calls, memberIdFlow(members.state), members.platformEvents) }
        }
        paid = ViewModelProvider(store, factory)[PaidAppointmentsViewModel::class.java]
        waitFor { paid.state.value.ownerId != null }
        paid.loadList()
        waitFor { paid.state.value.run { catalogue != null && bookings != null && !readLoading } }
    }

    @After
    fun stop() {
        store.clear()
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; state: ${paid.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun reservesAQuotedSlotAndOpensTheBooking() {
        val state = paid.state.value
        val introduction = state.introductions.first { it.status == "accepted" }
        val product = state.catalogue!!.items.first { it.active }
        paid.loadSlots(introduction, date, "Asia/Bangkok", product)
        waitFor { paid.state.value.slots.isNotEmpty() && !paid.state.value.readLoading }
        paid.quote(introduction, product, paid.state.value.slots.first())
        waitFor { paid.state.value.quote != null && !paid.state.value.mutationBusy }
        val effects = mutableListOf<PaidAppointmentEffect>()
        // Collecting starts before reserve, and the looper is idled once so the launched collector
        // is running when the effect is sent.
        val scope = MainScope().apply { launch { paid.effects.collect { effects += it } } }
        shadowOf(Looper.getMainLooper()).idle()
        paid.reserve(paid.state.value.quote!!, true)
        // Both the selected booking and the effect must have arrived.
        waitFor { paid.state.value.run { selected != null && !mutationBusy } && effects.isNotEmpty() }
        // Stops the collector so it does not outlive the test.
        scope.cancel()
        val booking = paid.state.value.selected!!
        // Exactly one effect, opening the booking just made.
        assertEquals(listOf(PaidAppointmentEffect.OpenBooking(booking.id)), effects)
        assertEquals("awaiting_acceptance", booking.state)
        assertTrue(paid.state.value.bookings!!.items.any { it.id == booking.id })
        // Reserving uses up the quote.
        assertNull(paid.state.value.quote)
    }

    @Test
    fun slotsAnsweredAfterTheQueryWasClearedAreDropped() {
        val state = paid.state.value
        paid.loadSlots(state.introductions.first { it.status == "accepted" }, date, "Asia/Bangkok", state.catalogue!!.items.first())
        // The member changes the query while the answer is on its way.
        paid.clearSlots()
        // Waits for the dropped request to finish before checking that it left nothing behind.
        waitFor { !paid.state.value.readLoading }
        assertTrue(paid.state.value.slots.isEmpty())
        // Clearing also left no slots key.
        assertNull(paid.state.value.slotsKey)
    }
}

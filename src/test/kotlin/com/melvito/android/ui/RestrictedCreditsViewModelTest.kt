/*
 * Tests RestrictedCreditsViewModel under Robolectric against a seeded StandInServer. Setup signs a
 * seeded member in through a MemberViewModel and builds the credits model on the member id derived
 * from its state. It waits for the owner id, then loads the conversion data and bundles. One test
 * quotes 1000 minor units, converts them and claims the first claimable bundle. The other moves
 * the server's clock past the quote lifetime and expects the quote to be refused with the terms
 * notice.
 */
package com.melvito.android.ui

import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.melvito.android.AppContainer
import com.melvito.android.R
import com.melvito.backend.StandInServer
import java.time.Clock
import java.time.Duration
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

/** J43: converting earnings and claiming bundles through RestrictedCreditsViewModel, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RestrictedCreditsViewModelTest {
    private val server = StandInServer.fromSeed()
    private val store = ViewModelStore()
    private lateinit var credits: RestrictedCreditsViewModel

    @Before
    fun start() {
        server.start()
        System.setProperty("ttm.api.baseUrl", server.baseUrl)
        System.setProperty("ttm.api.cleartext", "true")
        val container = AppContainer(RuntimeEnvironment.getApplication())
        val members = ViewModelProvider(store, MemberViewModel.Factory(container))[MemberViewModel::class.java]
        // Waits out session restoring before logging in.
        waitFor { !members.state.value.restoring }
        // Ben has settled earnings from calls and appointments.
        members.login("ben@example.com", "ben-pass-1")
        // The member id reaches the credits model only through this flow of the member state.
        val factory = viewModelFactory { initializer { RestrictedCreditsViewModel(container.restrictedCredits, memberIdFlow(members.state)) } }
        credits = ViewModelProvider(store, factory)[RestrictedCreditsViewModel::class.java]
        // The login is not awaited; an owner id appears once it has set a member.
        waitFor { credits.state.value.ownerId != null }
        credits.load()
        waitFor { credits.state.value.run { conversion != null && bundles != null && !loading } }
    }

    @After
    fun stop() {
        store.clear()
        server.stop()
    }

    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "Timed out; state: ${credits.state.value}" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Needs load to have finished, since the policy comes from the loaded conversion data; it
     * waits until the quote arrives and busy clears.
     */
    private fun quoteConversion(amountMinor: Long) {
        credits.quoteConversion(amountMinor, credits.state.value.conversion!!.policy!!)
        waitFor { credits.state.value.conversionQuote != null && !credits.state.value.busy }
    }

    @Test
    fun convertsEarningsIntoCreditsAndClaimsABundle() {
        quoteConversion(1_000)
        credits.convert(credits.state.value.conversionQuote!!, true)
        waitFor { credits.state.value.run { lastConversion != null && !busy } }
        var state = credits.state.value
        // The seed policy gives 10 credits per 100 minor units.
        assertEquals(100L, state.lastConversion!!.values.creditedPromotionalCredits)
        // The new conversion is listed in the conversion history.
        assertTrue(state.conversion!!.items.any { it.id == state.lastConversion!!.id })
        // Converting uses up the quote.
        assertNull(state.conversionQuote)

        // The first offer marked claimable, quoted before it can be claimed.
        credits.quoteBundle(state.bundles!!.offers.first { it.claimable }.offer)
        waitFor { credits.state.value.bundleQuote != null && !credits.state.value.busy }
        credits.claim(credits.state.value.bundleQuote!!, true)
        waitFor { credits.state.value.run { lastClaim != null && !busy } }
        state = credits.state.value
        // After the claim, the server reports 80 bundle credits available.
        assertEquals(80L, state.bundles!!.availableBundleCredits)
        assertNull(state.error)
    }

    @Test
    fun anExpiredQuoteIsDroppedWithTheTermsNotice() {
        quoteConversion(1_000)
        // The server's clock passes the five-minute quote lifetime before the member confirms.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofMinutes(6))
        credits.convert(credits.state.value.conversionQuote!!, true)
        waitFor { credits.state.value.run { error != null && !busy } }
        val state = credits.state.value
        // The error is the string resource for changed terms.
        assertEquals(R.string.restricted_terms_changed, state.error)
        assertNull(state.conversionQuote)
        // Nothing was converted.
        assertNull(state.lastConversion)
    }
}

/*
 * Compose tests of AlbumPurchaseDialog under Robolectric. The outer rule registers
 * ComponentActivity with the shadow package manager so the compose rule can launch it, and taps
 * are sent as semantics click actions. Each quote takes a deadline on the elapsed-realtime clock.
 * The buy button stays disabled until the consent row is tapped, and a tap then reports true to
 * the last callback. Once the deadline passes, the expired notice shows and the button is disabled
 * again, even with consent given.
 */
package com.melvito.android.ui

import android.app.Application
import android.content.ComponentName
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.melvito.android.R
import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.AlbumQuote
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The album quote holds only until its elapsed-time deadline, and buying needs consent. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AlbumPurchaseDialogTest {
    /**
     * Not a rule on its own: it runs inside rules, after the activity is registered.
     */
    private val compose = createComposeRule()

    /** The test activity is not in the app's manifest, so it is registered before it starts. */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(TestRule { base, _ ->
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        base
    }).around(compose)

    private val app get() = RuntimeEnvironment.getApplication()

    /** Runs the node's click action: injected touches do not reach a dialog's window here. */
    private fun SemanticsNodeInteraction.tap() = performSemanticsAction(SemanticsActions.OnClick)

    /**
     * Costs 40 of 100 available credits; the tests make the quote lapse through deadlineElapsedMs
     * alone.
     */
    private fun quote(deadlineElapsedMs: Long) = AlbumQuote(
        "quote-1", "agreement-1", "owner-1", "viewer-1",
        AlbumProduct("album-7", 1, "Private album, 7 days", 40, 604_800, 86_400, "spending", true),
        costCredits = 40, availableCredits = 100,
        expiresAt = "2030-01-01T00:05:00Z", evaluatedAt = "2030-01-01T00:00:00Z",
        deadlineElapsedMs = deadlineElapsedMs,
    )

    @Test
    fun quoteStopsBeingBuyableAtItsDeadline() {
        val bought = mutableListOf<Boolean>()
        // The deadline is 2 s after now on the elapsed clock; each purchase callback appends its
        // flag to bought.
        compose.setContent { AlbumPurchaseDialog(quote(SystemClock.elapsedRealtime() + 2_000), false, false, {}) { bought += it } }
        // The button label is formatted with the 40-credit cost.
        val buy = compose.onNodeWithText(app.getString(R.string.album_purchase_action, 40))
        // Without consent the quote cannot be bought.
        buy.assertIsNotEnabled()
        compose.onNodeWithText(app.getString(R.string.album_purchase_consent)).tap()
        buy.assertIsEnabled().tap()
        assertEquals(listOf(true), bought)

        // Moves the compose clock 2.5 s, half a second past the 2 s deadline.
        compose.mainClock.advanceTimeBy(2_500)
        compose.onNodeWithText(app.getString(R.string.placement_quote_expired)).assertExists()
        buy.assertIsNotEnabled()
    }

    @Test
    fun expiredQuoteOpensClosed() {
        // The deadline is 1 ms in the past, so the dialog opens already expired.
        compose.setContent { AlbumPurchaseDialog(quote(SystemClock.elapsedRealtime() - 1), false, false, {}) {} }
        // Consent is given first, so the disabled button below comes from the expiry alone.
        compose.onNodeWithText(app.getString(R.string.album_purchase_consent)).tap()
        compose.onNodeWithText(app.getString(R.string.placement_quote_expired)).assertExists()
        compose.onNodeWithText(app.getString(R.string.album_purchase_action, 40)).assertIsNotEnabled()
    }
}

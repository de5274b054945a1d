package com.melvito.android.jobs

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import com.melvito.android.AppDriver
import org.junit.Assert.assertTrue
import org.junit.Rule

/** Steps for job tests on long screens: each waits for what it looks for and scrolls lists to it. */
abstract class ScrollingJobsTest {
    @get:Rule val phone = AppDriver()

    /** Runs [block] with the clock running, as scrolls animate (held, they never end). */
    protected fun running(block: () -> Unit) {
        phone.compose.mainClock.autoAdvance = true
        try { runCatching(block) } finally { phone.compose.mainClock.autoAdvance = false }
    }

    /** Waits (about 20 s at most) for a node that [matcher] accepts, scrolling lists to it. */
    protected fun shown(matcher: SemanticsMatcher, what: String): SemanticsNodeInteraction {
        val nodes = phone.compose.onAllNodes(matcher)
        repeat(40) {
            val lists = phone.compose.onAllNodes(hasScrollToIndexAction())
            if (nodes.fetchSemanticsNodes().isEmpty() && lists.fetchSemanticsNodes().isNotEmpty()) running { lists.onFirst().performScrollToNode(matcher) }
            if (nodes.fetchSemanticsNodes().isNotEmpty()) return nodes.onFirst()
            phone.waitSeconds(0.5)
        }
        throw AssertionError("Not on the screen: $what\n${phone.screenText()}")
    }

    /** Taps [text] once it shows (answers may take longer than the driver's own wait). */
    protected fun tap(text: String) {
        shown(hasText(text) or hasContentDescription(text), text)
        phone.tap(text)
    }

    /** Taps [node], scrolled into view first. */
    protected fun press(node: SemanticsNodeInteraction) {
        running { node.performScrollTo() }
        node.performClick()
        phone.settle()
    }

    protected fun tapInDialog(text: String) = press(shown(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog()), text))

    /** Asserts that [text] shows, once it does, scrolled into view. */
    protected fun see(text: String) {
        val node = shown(hasText(text, substring = true), text)
        running { node.performScrollTo() }
        phone.settle()
        assertTrue("\"$text\" not on the screen:\n${phone.screenText()}", text in phone.screenText())
    }
}

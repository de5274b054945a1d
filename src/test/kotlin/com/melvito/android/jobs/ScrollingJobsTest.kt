package com.melvito.android.jobs

import com.melvito.android.AppDriver
import org.junit.Assert.assertTrue
import org.junit.Rule

/** Job tests on long screens: [see] waits for what it looks for and scrolls lists to it. */
abstract class ScrollingJobsTest {
    @get:Rule val phone = AppDriver()

    /** Asserts that [text] shows, once it does, scrolled into view. */
    protected fun see(text: String) {
        phone.scrollTo(text)
        assertTrue("\"$text\" not on the screen:\n${phone.screenText()}", text in phone.screenText())
    }
}

package com.melvito.android.start

import com.melvito.android.AppDriver
import java.io.File
import java.time.Instant
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start: the app against the stand-in server, driven by the steps file named by the
 * `start.steps` property, one step a line (see the README). After each step it prints the step and
 * the screen's visible text. Without a file it prints the first screen and saves it as `start`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class StartRun {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    @get:Rule val phone = AppDriver()

    @Test
    fun run() {
        val steps = System.getProperty("start.steps").orEmpty().ifBlank { null }?.let { File(it).readLines() }
        show("open")
        if (steps == null) { println("saved ${phone.shot("start")}"); return }
        steps.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
            val result = step(line)
            show(line)
            result?.let { println(it) }
        }
    }

    /** Carries out one step; returns what it has to report besides the screen. */
    private fun step(line: String): String? {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> phone.tap(rest)
            "type" -> {
                val words = rest.split(' ')
                val n = (words.size downTo 1).firstOrNull { phone.hasField(words.take(it).joinToString(" ")) }
                    ?: error("No field is labelled by the start of \"$rest\".\n${phone.screenText()}")
                phone.type(words.take(n).joinToString(" "), words.drop(n).joinToString(" "))
            }
            "back" -> phone.back()
            "wait" -> phone.waitSeconds(rest.toDouble())
            "shot" -> return "saved ${phone.shot(rest)}"
            // A value now+N is the time N seconds from now, as push expiries are written.
            "push" -> phone.push(rest.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
                .mapValues { (_, v) -> if (v.startsWith("now+")) Instant.now().plusSeconds(v.drop(4).toLong()).toString() else v })
            "notification" -> phone.openNewestNotification()
            "as" -> {
                val words = rest.split(' ', limit = 5)
                return "answer: " + phone.asMember(words[0], words[1], words[2], words[3], words.getOrNull(4))
            }
            else -> error("Unknown step: $line")
        }
        return null
    }

    private fun show(step: String) {
        println("\n> $step")
        println(phone.screenText().prependIndent("  "))
    }
}

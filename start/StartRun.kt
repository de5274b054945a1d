package com.melvito.android.start

import com.melvito.android.AppDriver
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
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
 * `start.steps` property, one step a line (see the README), each read as it arrives (the file may be
 * a pipe). After each step it prints the step, why it failed if it did, and the screen's visible
 * text; the run fails if any step did. Without a file it prints the first screen and saves it as `start`.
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
        val steps = System.getProperty("start.steps").orEmpty().ifBlank { null }?.let(::File)
        show("open")
        if (steps == null) { println("saved ${phone.shot("start")}"); return }
        var failed = 0
        steps.useLines { lines ->
            lines.map(String::trim).filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                val result = runCatching { step(line) }
                result.exceptionOrNull()?.let { failed++ }
                show(line, result.fold({ it }, { "failed: " + (it.message?.lineSequence()?.first() ?: it.toString()) }))
            }
        }
        check(failed == 0) { "$failed steps failed" }
    }

    /** Carries out one step; returns what it has to report besides the screen. */
    private fun step(line: String): String? {
        val verb = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (verb) {
            "tap" -> phone.tap(rest)
            "icon" -> phone.tapIcon(rest)
            "type" -> {
                val words = rest.split(' ')
                val n = listOf(false, true).firstNotNullOfOrNull { scroll -> (words.size downTo 1).firstOrNull { phone.hasField(words.take(it).joinToString(" "), scroll) } }
                    ?: error("No field is labelled by the start of \"$rest\".")
                phone.type(words.take(n).joinToString(" "), words.drop(n).joinToString(" "))
            }
            "back" -> phone.back()
            "wait" -> phone.waitSeconds(rest.toDouble())
            "shot" -> return "saved ${phone.shot(rest)}"
            // A value now+N is the time N seconds from now, as push expiries are written.
            "push" -> phone.push(rest.split(' ').filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }
                .mapValues { (_, v) -> if (v.startsWith("now+")) Instant.now().plusSeconds(v.drop(4).toLong()).toString() else v })
            "notification" -> phone.openNewestNotification()
            "reopen" -> phone.reopen()
            // A path as the user gave it, from where the start was run.
            "pick" -> phone.pick(File(rest).takeIf { it.isAbsolute } ?: File(System.getProperty("start.dir", "."), rest))
            "date" -> phone.date(LocalDate.parse(rest))
            "time" -> phone.time(LocalTime.parse(rest))
            "offline" -> phone.offline()
            "online" -> phone.online()
            "as" -> {
                val words = rest.split(' ', limit = 5)
                return "answer: " + phone.asMember(words[0], words[1], words[2], words[3], words.getOrNull(4))
            }
            else -> error("Unknown step: $line")
        }
        return null
    }

    private fun show(step: String, report: String? = null) {
        println("\n> $step")
        report?.let(::println)
        println(phone.screenText().prependIndent("  "))
        System.out.flush()
    }
}

package com.melvito.android

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.media.MediaMetadataRetriever
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.state.ToggleableState
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import com.melvito.android.push.MemberMessagingService
import com.melvito.backend.StandInServer
import java.io.File
import java.net.URLConnection
import java.nio.ByteBuffer
import java.time.Duration
import java.time.LocalDate
import java.time.LocalTime
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/**
 * The phone's screen and fingers over the real [MainActivity], for the start and the job tests:
 * `@get:Rule val phone = AppDriver()`, with [startServer] in `@BeforeClass` (the app reads the
 * server's address when it is created, before any rule runs) and [stopServer] in `@AfterClass`.
 * [shot] needs `@GraphicsMode(NATIVE)` on the test class. Each step waits until the screen settles.
 */
class AppDriver : TestRule {
    companion object {
        /** The stand-in server the app talks to. */
        lateinit var server: StandInServer

        /** Starts the stand-in server on a free loopback port and points the app at it. */
        @JvmStatic
        fun startServer(): StandInServer = StandInServer.fromSeed().also {
            it.start()
            System.setProperty("ttm.api.baseUrl", it.baseUrl)
            System.setProperty("ttm.api.cleartext", "true")
            server = it
        }

        @JvmStatic
        fun stopServer() = server.stop()
    }

    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = RuntimeEnvironment.getApplication()
    private val messaging by lazy { Robolectric.setupService(MemberMessagingService::class.java) }
    private val http by lazy { OkHttpClient() }

    /** The app as opened again by [reopen]; until then, the rule's own. */
    private var reopened: ActivityScenario<MainActivity>? = null
    private val activity: MainActivity get() { var found: MainActivity? = null; onActivity { found = it }; return found!! }

    /** The server's port while the phone is [offline]. */
    private var offlinePort = 0

    /** Grants what the app asks for, as a user tapping "Allow" would, then opens the app. */
    override fun apply(base: Statement, description: Description): Statement {
        val opened = compose.apply(object : Statement() {
            override fun evaluate() {
                // The app's spinners never stop; frames advance with the steps instead.
                compose.mainClock.autoAdvance = false
                settle()
                try { base.evaluate() } finally { reopened?.close() }
            }
        }, description)
        return object : Statement() {
            override fun evaluate() {
                shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA, Manifest.permission.POST_NOTIFICATIONS)
                // Each test is a fresh install, but Robolectric keeps statics between tests: WorkManager's
                // process-wide instance, bound to the last test's app, goes with it.
                listOf("sDelegatedInstance", "sDefaultInstance").forEach { WorkManagerImpl::class.java.getDeclaredField(it).apply { isAccessible = true }.set(null, null) }
                opened.evaluate()
            }
        }
    }

    /**
     * Taps the node that shows [text], as a whole or as one of its lines, else the one described as
     * [text]: in an open dialog first, and of several, the first that is clickable.
     */
    fun tap(text: String) = press(shown(showing(text), "\"$text\"", hasContentDescription(text)))

    /** Taps the control described as [description] (an icon), found as [tap] finds a text. */
    fun tapIcon(description: String) = press(shown(hasContentDescription(description), "an icon \"$description\""))

    /**
     * Taps [node], scrolled into view first, once no notice (a snackbar) lies over it, as a user would
     * wait; a disabled control fails, named by its text or description.
     */
    fun press(node: SemanticsNodeInteraction) {
        val found = reach(node).fetchSemanticsNode()
        check(SemanticsProperties.Disabled !in found.config) {
            "\"${found.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text ?: found.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull()}\" is disabled"
        }
        val bounds = found.boundsInRoot
        val notices = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.LiveRegion))
        for (wait in 1..120) if (notices.fetchSemanticsNodes().any { it.boundsInRoot.overlaps(bounds) }) tick(50) else break
        node.performClick()
        settle()
    }

    /** Signs in on the sign-in screen with [email] and [password]. */
    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        tap("Sign in")
    }

    /** Whether an editable field is labelled [label] on the screen now; with [scroll], once the lists are scrolled to one. */
    fun hasField(label: String, scroll: Boolean = false): Boolean {
        if (scroll && !hasField(label)) scrollLists(field(label))
        return compose.onAllNodes(field(label)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Replaces the text of the field labelled [label] with [text]. */
    fun type(label: String, text: String) {
        reach(shown(field(label), "a field \"$label\"")).performTextReplacement(text)
        settle()
    }

    fun back() {
        onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** Scrolls the screen to a node whose text holds [text]. */
    fun scrollTo(text: String) {
        reach(shown(hasText(text, substring = true), "\"$text\""))
        settle()
    }

    /**
     * Waits (about 20 s at most) for a node that [matcher], else [fallback], accepts, scrolling the
     * screen's lists to it as a thumb would: one in an open dialog first, and of several, the first
     * that is clickable.
     */
    fun shown(matcher: SemanticsMatcher, what: String, fallback: SemanticsMatcher? = null): SemanticsNodeInteraction {
        val wanted = listOfNotNull(matcher, fallback)
        val choices = wanted.map { it and hasAnyAncestor(isDialog()) } + wanted
        repeat(400) { round ->
            choices.forEach { choice ->
                val nodes = compose.onAllNodes(choice)
                val found = nodes.fetchSemanticsNodes()
                if (found.isNotEmpty()) return nodes[found.indexOfFirst { SemanticsActions.OnClick in it.config }.coerceAtLeast(0)]
            }
            if (round % 10 == 5) scrollLists(fallback?.let { matcher or it } ?: matcher)
            tick(50)
        }
        error("Not on the screen: $what\n${screenText()}")
    }

    /** The app closed and opened again, same install: a new activity in place of the last. */
    fun reopen() {
        (reopened ?: compose.activityRule.scenario).close()
        reopened = ActivityScenario.launch(MainActivity::class.java)
        settle()
    }

    /**
     * Answers the system picker that the app has open with [file], as a user choosing it: the
     * document to write to, or the photo or video (from the phone's gallery) to read.
     */
    fun pick(file: File) {
        val video = URLConnection.guessContentTypeFromName(file.name).orEmpty().startsWith("video/")
        pick(if (video) galleryVideo(file.absoluteFile) else Uri.fromFile(file.absoluteFile))
    }

    /** Answers the open picker with [uri]. */
    fun pick(uri: Uri) {
        onActivity { activity ->
            val shadow = shadowOf(activity)
            val asked = shadow.nextStartedActivityForResult ?: error("No picker is open.")
            if (asked.intent.action == Intent.ACTION_CREATE_DOCUMENT) shadowOf(activity.contentResolver).registerOutputStreamSupplier(uri) { File(uri.path!!).outputStream() }
            shadow.receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
        }
        settle()
    }

    /** Sets the platform date picker that is open to [day] and taps OK. */
    fun date(day: LocalDate) {
        (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? DatePickerDialog ?: error("No date picker is open.")).run {
            updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
    }

    /** Sets the platform time picker that is open to [time] and taps OK. */
    fun time(time: LocalTime) {
        (ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } as? TimePickerDialog ?: error("No time picker is open.")).run {
            updateTime(time.hour, time.minute)
            getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        settle()
    }

    /** The phone loses its connection: the server can't be reached until [online]. */
    fun offline() {
        if (server.port != 0) offlinePort = server.port.also { server.stop() }
        settle()
    }

    /** The connection is back: the server answers again, and the network reports itself connected. */
    fun online() {
        if (server.port == 0) server.start(offlinePort)
        networkConnected()
    }

    /** Lets [seconds] of real time pass, the app's clocks with it. */
    fun waitSeconds(seconds: Double) {
        repeat((seconds * 20).toInt()) { tick(50) }
        settle()
    }

    /** Saves the screen as target/screenshots/[name].png. */
    fun shot(name: String): File {
        val file = File("target/screenshots/$name.png").absoluteFile.apply { parentFile!!.mkdirs() }
        onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        return file
    }

    /** The push service delivering a data message to the app (the phone being online, its work runs). */
    fun push(data: Map<String, String>) {
        messaging.onMessageReceived(RemoteMessage.Builder("app").setData(data).build())
        networkConnected()
    }

    /**
     * The phone's network reports itself connected to whoever listens now (Robolectric never does
     * so by itself): WorkManager then runs the work that waits for a connection.
     */
    fun networkConnected() {
        val manager = app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val network = manager.activeNetwork!!
        val capabilities = manager.getNetworkCapabilities(network)!!
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(manager).setNetworkCapabilities(network, capabilities)
        shadowOf(manager).networkCallbacks.toList().forEach { it.onCapabilitiesChanged(network, capabilities) }
        settle()
    }

    /** Opens the newest posted notification, as a tap on it: its intent reaches the running activity. */
    fun openNewestNotification() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val newest = manager.activeNotifications.maxByOrNull { it.notification.`when` } ?: error("No notification is posted.\n${screenText()}")
        val intent = shadowOf(newest.notification.contentIntent).savedIntent
        if (newest.isClearable && newest.notification.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0) manager.cancel(newest.tag, newest.id)
        // With the launcher's action and categories, by which the activity scenario knows its activity (to close it).
        onActivity { activity ->
            val delivered = Intent(intent).setAction(activity.intent.action).apply { activity.intent.categories?.forEach(::addCategory) }
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, delivered)
        }
        settle()
    }

    /** Another member's request to the stand-in server, signed in as [email]; returns the answer's text. */
    fun asMember(email: String, password: String, method: String, path: String, json: String? = null): String {
        val login = JSONObject(send("POST", "auth/login", JSONObject().put("email", email).put("password", password).toString(), null))
        val token = login.optJSONObject("data")?.optString("token") ?: error("$email could not sign in: $login")
        return send(method, path.removePrefix("/"), json ?: "{}".takeIf { method in setOf("POST", "PUT", "PATCH") }, token).also { settle() }
    }

    /** The visible texts of the screen, in order, one a line. */
    fun screenText(): String {
        val lines = mutableListOf<String>()
        fun walk(node: SemanticsNode) {
            if (node.boundsInRoot.width > 0f && node.boundsInRoot.height > 0f) {
                val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
                    listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() })
                // A switch or checkbox tells whether it is on, a choice whether it is the selected one.
                val state = node.config.getOrNull(SemanticsProperties.ToggleableState)?.let { if (it == ToggleableState.Off) "off" else "on" }
                    ?: "selected".takeIf { node.config.getOrNull(SemanticsProperties.Selected) == true }
                lines += if (state == null || texts.isEmpty()) texts + listOfNotNull(state) else texts.dropLast(1) + "${texts.last()}: $state"
            }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
        // The platform's date and time pickers, outside Compose.
        when (val picker = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }) {
            is DatePickerDialog -> picker.datePicker.run { lines += "Date picker: ${LocalDate.of(year, month + 1, dayOfMonth)}" }
            is TimePickerDialog -> shadowOf(picker).run { lines += "Time picker: ${LocalTime.of(hourOfDay, minute)}" }
        }
        return lines.joinToString("\n")
    }

    /** Waits until the screen's text has not changed for a second, past screen transitions (at most eight seconds). */
    fun settle() {
        tick(50)
        var last = screenText()
        var stable = 0
        for (step in 1..160) {
            tick(50)
            val now = screenText()
            if (now == last) stable++ else { last = now; stable = 0 }
            if (stable >= 20) return
        }
    }

    private fun field(label: String): SemanticsMatcher = hasSetTextAction() and hasText(label)

    /** A node that shows [text] as a whole text or as one line of one. */
    private fun showing(text: String) = SemanticsMatcher("shows \"$text\"") { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text || text in it.text.lines() } ||
            node.config.getOrNull(SemanticsProperties.EditableText)?.text == text
    }

    /** Scrolls the screen's lists, the vertical ones first, until one shows a node that [matcher] accepts. */
    private fun scrollLists(matcher: SemanticsMatcher) {
        val lists = compose.onAllNodes(hasScrollToNodeAction())
        lists.fetchSemanticsNodes().withIndex().sortedBy { SemanticsProperties.VerticalScrollAxisRange !in it.value.config }.forEach { (index, _) ->
            if (compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()) return
            running { lists[index].performScrollToNode(matcher) }
        }
    }

    /** Runs [block] with the clock running, as scrolls animate (held, they never end). */
    private fun running(block: () -> Unit) {
        compose.mainClock.autoAdvance = true
        try { runCatching(block) } finally { compose.mainClock.autoAdvance = false }
    }

    private fun onActivity(block: (MainActivity) -> Unit) { (reopened ?: compose.activityRule.scenario).onActivity(block) }

    /** [file] as the phone's gallery lists a video: content://gallery/<name>, with its type and its length as the system reads them. */
    fun galleryVideo(file: File): Uri {
        val uri = Uri.parse("content://gallery/${Uri.encode(file.name)}")
        ShadowContentResolver.registerProviderInternal("gallery", object : ContentProvider() {
            override fun onCreate() = true
            override fun getType(uri: Uri) = URLConnection.guessContentTypeFromName(uri.lastPathSegment)
            override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?) = null
            override fun insert(uri: Uri, values: ContentValues?) = null
            override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
            override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
        })
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        mp4Length(file.readBytes())?.let { ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app, uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "$it") }
        return uri
    }

    /** The length in milliseconds that an MP4 file's movie header (mvhd) gives, if it has one. */
    private fun mp4Length(bytes: ByteArray): Long? {
        val at = String(bytes, Charsets.ISO_8859_1).indexOf("mvhd").takeIf { it >= 0 } ?: return null
        val header = ByteBuffer.wrap(bytes, at + 4, bytes.size - at - 4)
        val long = header.get().toInt() == 1
        header.position(header.position() + 3 + if (long) 16 else 8)
        val scale = header.int.toLong()
        return (if (long) header.long else header.int.toLong() and 0xffffffffL) * 1000 / scale
    }

    /** Scrolls [node] into view; the scroll animates, so the clock runs meanwhile. */
    private fun reach(node: SemanticsNodeInteraction) = node.apply { running { performScrollTo() } }

    /** [ms] of real time: the network and IO threads run; the main looper and Compose's clock follow. */
    private fun tick(ms: Long) {
        Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        compose.mainClock.advanceTimeBy(ms)
        // A running animation (a dialog opening) waits for frames: run them, else the next look at
        // the screen waits for an idle that never comes.
        for (frame in 1..60) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            if (Recomposer.runningRecomposers.value.none { it.hasPendingWork }) break
            compose.mainClock.advanceTimeBy(16)
        }
        layOutRoots()
    }

    /** Lays out the Compose roots that wait for a draw Robolectric never makes (a dialog back in front). */
    private fun layOutRoots() {
        fun roots(view: View): List<ViewRootForTest> =
            if (view is ViewRootForTest) listOf(view) else (view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { roots(g.getChildAt(it)) } }.orEmpty()
        (ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView } + activity.window.decorView)
            .flatMap(::roots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    private fun send(method: String, path: String, json: String?, token: String?): String {
        val request = Request.Builder().url(server.baseUrl + path)
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return http.newCall(request).execute().use { it.body?.string().orEmpty() }
    }
}

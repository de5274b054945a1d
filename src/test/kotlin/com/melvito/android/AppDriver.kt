package com.melvito.android

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import androidx.work.impl.WorkManagerImpl
import com.google.firebase.messaging.RemoteMessage
import com.melvito.android.push.MemberMessagingService
import com.melvito.backend.StandInServer
import java.io.File
import java.time.Duration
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
import org.robolectric.shadows.ShadowDialog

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

    /** Grants what the app asks for, as a user tapping "Allow" would, then opens the app. */
    override fun apply(base: Statement, description: Description): Statement {
        val opened = compose.apply(object : Statement() {
            override fun evaluate() {
                // The app's spinners never stop; frames advance with the steps instead.
                compose.mainClock.autoAdvance = false
                settle()
                base.evaluate()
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

    /** Taps the node whose text or content description is [text]; of several, the first that is clickable. */
    fun tap(text: String) {
        val matcher = hasText(text) or hasContentDescription(text)
        val nodes = await("\"$text\"") { compose.onAllNodes(matcher).fetchSemanticsNodes().ifEmpty { null } }
        reach(compose.onAllNodes(matcher)[nodes.indexOfFirst { SemanticsActions.OnClick in it.config }.coerceAtLeast(0)]).performClick()
        settle()
    }

    /** Signs in on the sign-in screen with [email] and [password]. */
    fun signIn(email: String, password: String) {
        type("Email", email)
        type("Password", password)
        tap("Sign in")
    }

    /** Whether an editable field is labelled [label] on the screen now. */
    fun hasField(label: String) = compose.onAllNodes(field(label)).fetchSemanticsNodes().isNotEmpty()

    /** Replaces the text of the field labelled [label] with [text]. */
    fun type(label: String, text: String) {
        await("a field \"$label\"") { hasField(label).takeIf { it } }
        reach(compose.onAllNodes(field(label))[0]).performTextReplacement(text)
        settle()
    }

    fun back() {
        compose.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        settle()
    }

    /** Lets [seconds] of real time pass, the app's clocks with it. */
    fun waitSeconds(seconds: Double) {
        repeat((seconds * 20).toInt()) { tick(50) }
        settle()
    }

    /** Saves the screen as target/screenshots/[name].png. */
    fun shot(name: String): File {
        val file = File("target/screenshots/$name.png").absoluteFile.apply { parentFile!!.mkdirs() }
        compose.activityRule.scenario.onActivity { activity ->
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
        compose.activityRule.scenario.onActivity { activity ->
            val delivered = android.content.Intent(intent).setAction(activity.intent.action).apply { activity.intent.categories?.forEach(::addCategory) }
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
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { lines += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf { it.isNotEmpty() }?.let { lines += it }
            }
            node.children.forEach(::walk)
        }
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach(::walk)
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

    /** Scrolls [node] into view; the scroll animates, so the clock runs meanwhile (held, the scroll never ends). */
    private fun reach(node: SemanticsNodeInteraction) = node.apply {
        compose.mainClock.autoAdvance = true
        try { runCatching { performScrollTo() } } finally { compose.mainClock.autoAdvance = false }
    }

    private fun <T : Any> await(what: String, find: () -> T?): T {
        repeat(100) { find()?.let { return it }; tick(50) }
        return find() ?: error("Not on the screen: $what\n${screenText()}")
    }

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
        (ShadowDialog.getShownDialogs().filter { it.isShowing }.mapNotNull { it.window?.decorView } + compose.activity.window.decorView)
            .flatMap(::roots).filter { it.hasPendingMeasureOrLayout }.forEach { it.measureAndLayoutForTest() }
    }

    private fun send(method: String, path: String, json: String?, token: String?): String {
        val request = Request.Builder().url(server.baseUrl + path)
            .method(method, json?.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return http.newCall(request).execute().use { it.body?.string().orEmpty() }
    }
}

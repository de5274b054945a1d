/*
 * Robolectric tests of accounts and settings, driven through AppDriver against a test server
 * started once per class, on a shorter screen than the other job tests. They cover sign-in, a
 * stored session surviving a reopen, and sign-up with an email code read off the screen. They also
 * cover password recovery with a code fetched by a direct POST, sign-out, account deletion, data
 * export, the per-app language and two settings screens. Results are checked in the screen text
 * and, where the server's view matters, through API calls as the member.
 */
package com.melvito.android.jobs

import android.app.LocaleManager
import com.melvito.android.AppDriver
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Jobs J1–J8, J50 and J51: session and account, app language, notification and translation settings. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h740dp-xhdpi")
class SessionJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun serve() { AppDriver.startServer() }
        @AfterClass @JvmStatic fun close() { AppDriver.stopServer() }
    }

    @get:Rule val phone = AppDriver()

    /**
     * Fills in the sign-up form: the first Begin opens it, and the second submits it once the
     * terms are accepted.
     */
    private fun register(email: String) {
        phone.tap("Begin")
        phone.type("Display name", "Nok Test")
        phone.type("Email", email)
        phone.type("Password", "nok-pass-12")
        phone.type("Birthday", "1992-03-14")
        phone.tap("I accept the terms.")
        phone.tap("Begin")
    }

    /** The code the verification screen shows. */
    private fun shownCode() = Regex("Development: (\\d{6})").find(phone.screenText())?.groupValues?.get(1) ?: error(phone.screenText())

    @Test
    fun j1_openAppRestoresStoredSession() {
        // The test starts on the sign-in form, with no stored session.
        assertTrue(phone.hasField("Password"))
        phone.signIn("alice@example.com", "alice-pass-1")
        // Relaunches the app; the stored session should skip the sign-in form.
        phone.reopen()
        val screen = phone.screenText()
        assertTrue(screen, "Ben Wong" in screen && "Discover" in screen)
        assertFalse(phone.hasField("Password"))
    }

    @Test
    fun j2_registerShowsVerification() {
        register("nok.two@example.com")
        assertTrue(phone.screenText(), "Verify email" in phone.screenText())
        // shownCode throws, with the screen text as its message, when no six-digit code is shown.
        shownCode()
    }

    @Test
    fun j3_verifyResendAndCancelSignUp() {
        register("nok.gone@example.com")
        // Cancelling sign-up leaves the verification screen.
        phone.tap("Cancel")
        assertFalse("Verify email" in phone.screenText())
        // Back on the filled-in form: sign up again under another address.
        phone.type("Email", "nok.three@example.com")
        // Submits the form again under the new address, which opens verification again.
        phone.tap("Begin")
        phone.tap("Resend code")
        assertTrue(phone.screenText(), "A new code was sent." in phone.screenText())
        // The resent code replaces the first one on the server, so only the shown new one works.
        phone.type("Verification code", shownCode())
        phone.tap("Verify email")
        assertTrue(phone.screenText(), "Discover" in phone.screenText())
        // The new account works on the API too: auth/me answers with its display name.
        assertTrue(phone.asMember("nok.three@example.com", "nok-pass-12", "GET", "auth/me").contains("Nok Test"))
    }

    @Test
    fun j4_signInWrongPasswordAndDemoRefused() {
        phone.signIn("ben@example.com", "not-his-password")
        assertTrue(phone.screenText(), "The email or password is not correct." in phone.screenText())
        phone.waitSeconds(5.0)
        phone.tap("Demo sign-in")
        // The demo button is refused, with a message that development authentication is disabled.
        assertTrue(phone.screenText(), "Development authentication is disabled" in phone.screenText())
        phone.signIn("ben@example.com", "ben-pass-1")
        // The right password then signs Ben in, and Alice shows on his screen.
        assertTrue(phone.screenText(), "Alice" in phone.screenText())
    }

    @Test
    fun j5_resetForgottenPassword() {
        phone.tap("Forgot password?")
        phone.type("Email", "chai@example.com")
        phone.tap("Request recovery")
        assertTrue(phone.screenText(), "Recovery requested." in phone.screenText())
        // The mail the member would read: a fresh code for the same address.
        val code = JSONObject(post("auth/password-reset/request", JSONObject().put("email", "chai@example.com")))
            .getJSONObject("data").getString("developmentCode")
        // Uses the code from the direct request rather than one shown in the app.
        phone.type("Verification code", code)
        phone.type("New password", "chai-pass-2")
        phone.tap("Reset password")
        assertTrue(phone.screenText(), "Recovery complete." in phone.screenText())
        phone.tap("Sign in")
        // Only the new password is used from here on.
        phone.signIn("chai@example.com", "chai-pass-2")
        assertTrue(phone.screenText(), "Discover" in phone.screenText())
    }

    @Test
    fun j6_logOut() {
        phone.signIn("ben@example.com", "ben-pass-1")
        phone.tap("Settings")
        phone.tap("Sign out")
        assertTrue(phone.hasField("Password"))
        // The next member starts on discover, not on the screen that Ben left.
        phone.signIn("ellis@example.com", "ellis-pass-1")
        // Ellis lands on the discover heading.
        assertTrue(phone.screenText(), "Members you might like to meet." in phone.screenText())
        phone.tap("Settings")
        phone.tap("Sign out")
        // After sign-out, a relaunch still lands on the sign-in form, so no session was kept.
        phone.reopen()
        assertTrue(phone.screenText(), phone.hasField("Password"))
    }

    @Test
    fun j7_deleteAccountAfterConfirming() {
        phone.signIn("dara@example.com", "dara-pass-1")
        phone.tap("Settings")
        phone.tap("Delete account")
        phone.tap("Delete")
        assertTrue(phone.screenText(), "Deletion requested" in phone.screenText())
        // Deleting the account also signs the member out.
        assertTrue(phone.hasField("Password"))
        // Any exception counts: the deleted account can no longer call auth/me.
        assertTrue(runCatching { phone.asMember("dara@example.com", "dara-pass-1", "GET", "auth/me") }.isFailure)
    }

    @Test
    fun j8_exportMyDataToChosenFile() {
        phone.signIn("alice@example.com", "alice-pass-1")
        phone.tap("Settings")
        phone.tap("Export my data")
        val file = File.createTempFile("export", ".json")
        // Chooses this file as the export target.
        phone.pick(file)
        assertTrue(phone.screenText(), "Your data was exported." in phone.screenText())
        // The exported JSON holds the member's email under "member".
        assertEquals("alice@example.com", JSONObject(file.readText()).getJSONObject("member").getString("email"))
    }

    @Test
    fun j50_appLanguageEnglishOrThai() {
        phone.signIn("ellis@example.com", "ellis-pass-1")
        phone.tap("Settings")
        phone.tap("App language")
        // The platform's per-app locale service, where the app's language choice ends up.
        val locales = RuntimeEnvironment.getApplication().getSystemService(LocaleManager::class.java)
        phone.tap("Thai")
        // Each choice replaces the app locales at once, first with "th" and then with "en".
        assertEquals("th", locales.applicationLocales.toLanguageTags())
        phone.tap("English")
        assertEquals("en", locales.applicationLocales.toLanguageTags())
    }

    @Test
    fun j51_notificationAndTranslationSettingsOpen() {
        phone.signIn("ellis@example.com", "ellis-pass-1")
        phone.tap("Settings")
        phone.tap("Message notifications")
        assertTrue(phone.screenText(), "Call notifications" in phone.screenText())
        phone.back()
        phone.tap("Translation")
        assertTrue(phone.screenText(), "Automatic translation" in phone.screenText())
    }

    /**
     * POSTs straight to the test server with a new OkHttpClient, outside the app. The response is
     * closed by use, and its body is returned whatever the status code.
     */
    private fun post(path: String, body: JSONObject): String = OkHttpClient().newCall(
        Request.Builder().url(AppDriver.server.baseUrl + path).post(body.toString().toRequestBody("application/json".toMediaType())).build(),
    ).execute().use { it.body!!.string() }
}

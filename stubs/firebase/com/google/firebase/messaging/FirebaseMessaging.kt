// Stand-in for Firebase Cloud Messaging, used because the push service can't run here (Robolectric); only what the app uses.
package com.google.firebase.messaging

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import java.security.SecureRandom
import java.util.Base64

/**
 * Issues this install's push token: a random value made on first request and kept in the app's
 * SharedPreferences until it is deleted, after which the next request makes a new one.
 */
class FirebaseMessaging internal constructor(app: FirebaseApp) {
    private val store = app.applicationContext.getSharedPreferences(STORE, Context.MODE_PRIVATE)

    /** Whether the app allows automatic token use; kept across restarts, on by default. */
    var isAutoInitEnabled: Boolean
        get() = store.getBoolean(AUTO_INIT, true)
        set(value) {
            store.edit().putBoolean(AUTO_INIT, value).apply()
        }

    /** This install's token, made now if there is none. */
    val token: Task<String>
        get() = Task.run {
            synchronized(store) {
                store.getString(TOKEN, null) ?: newToken().also { check(store.edit().putString(TOKEN, it).commit()) }
            }
        }

    /** Forgets this install's token. */
    fun deleteToken(): Task<Void?> = Task.run {
        synchronized(store) { check(store.edit().remove(TOKEN).commit()) }
        null
    }

    private fun newToken(): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(48).also(random::nextBytes))

    companion object {
        private const val STORE = "com.google.firebase.messaging"
        private const val TOKEN = "token"
        private const val AUTO_INIT = "auto_init"
        private val random = SecureRandom()

        /** The default app's instance; the default app must have been started. */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = FirebaseApp.getInstance().messaging
    }
}

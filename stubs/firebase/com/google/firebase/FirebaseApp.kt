// Stand-in for Firebase, used because the real Firebase services can't run here (Robolectric); only what the app calls.
package com.google.firebase

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging

/** A named Firebase app of this process, holding the options it was started with. */
class FirebaseApp private constructor(
    val applicationContext: Context,
    val name: String,
    val options: FirebaseOptions,
) {
    /** The default app's messaging instance, made on first use. */
    internal val messaging: FirebaseMessaging by lazy { FirebaseMessaging(this) }

    companion object {
        const val DEFAULT_APP_NAME = "[DEFAULT]"

        private val apps = LinkedHashMap<String, FirebaseApp>()
        private var process: Context? = null

        /** The apps started in this process. */
        @JvmStatic
        fun getApps(context: Context): List<FirebaseApp> = synchronized(apps) {
            forProcess(context)
            apps.values.toList()
        }

        /** Starts the default app; a second start of the same name fails. */
        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions): FirebaseApp =
            initializeApp(context, options, DEFAULT_APP_NAME)

        @JvmStatic
        fun initializeApp(context: Context, options: FirebaseOptions, name: String): FirebaseApp = synchronized(apps) {
            val owner = forProcess(context)
            val key = name.trim()
            check(key !in apps) { "FirebaseApp name $key already exists!" }
            FirebaseApp(owner, key, options).also { apps[key] = it }
        }

        /** The default app; it must have been started. */
        @JvmStatic
        fun getInstance(): FirebaseApp = synchronized(apps) {
            apps[DEFAULT_APP_NAME] ?: throw IllegalStateException(
                "Default FirebaseApp is not initialized in this process. Call FirebaseApp.initializeApp first."
            )
        }

        /**
         * A process has one Application. Under Robolectric every test brings a new one, which starts, as a new
         * process would, with no apps.
         */
        private fun forProcess(context: Context): Context {
            val application = context.applicationContext ?: context
            if (process !== application) {
                apps.clear()
                process = application
            }
            return application
        }
    }
}

// Stand-in for Firebase Cloud Messaging, used because the push service can't run here (Robolectric); only what the app uses.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** Receives what the push service delivers: data messages and token changes. */
open class FirebaseMessagingService : Service() {
    /** A data message arrived. */
    open fun onMessageReceived(message: RemoteMessage) {}

    /** This install's token changed. */
    open fun onNewToken(token: String) {}

    final override fun onBind(intent: Intent?): IBinder? = null
}

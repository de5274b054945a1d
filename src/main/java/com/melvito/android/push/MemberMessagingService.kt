/*
 * Forwards Firebase callbacks to the shared PushCoordinator: a new token triggers re-registration,
 * and each data message is queued for background validation.
 */
package com.melvito.android.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.melvito.android.TtmApplication

class MemberMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        (application as TtmApplication).container.push.onTokenChanged()
    }

    override fun onMessageReceived(message: RemoteMessage) {
        (application as TtmApplication).container.push.enqueue(message.data)
    }
}

package com.melvito.android.calling

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.melvito.android.MainActivity
import com.melvito.android.R
import java.time.Duration
import java.time.Instant

/**
 * The ringing notification of an incoming call: id 702 on the high-importance "ttm_calls" channel.
 * Its tap and full-screen intent open MainActivity with the callId, where the call is reviewed and
 * answered; it times out when the call expires.
 */
object CallNotifications {
    private const val CHANNEL = "ttm_calls"
    private const val ID = 702

    fun incoming(context: Context, callId: String, expiresAt: String) {
        val remaining = Duration.between(Instant.now(), Instant.parse(expiresAt)).toMillis()
        // A call that has already expired no longer rings.
        if (remaining <= 0) return dismissIncoming(context)
        val manager = NotificationManagerCompat.from(context)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, context.getString(R.string.call_notifications), NotificationManager.IMPORTANCE_HIGH))
        val open = PendingIntent.getActivity(
            context, ID, Intent(context, MainActivity::class.java).putExtra("callId", callId),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_ttm)
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.incoming_call))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setContentIntent(open)
            .setFullScreenIntent(open, true)
            .setTimeoutAfter(remaining)
            .setAutoCancel(true)
            .build()
        manager.notify(ID, notification)
    }

    fun dismissIncoming(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID)
    }
}

package com.melvito.android.calling

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.melvito.android.MainActivity
import com.melvito.android.R
import com.melvito.android.TtmApplication

/**
 * Keeps the app running in the foreground while a call uses the device, with an ongoing
 * notification. Started again whenever the camera is turned on or off; when it stops for any
 * reason the coordinator hears of it through serviceDestroyed().
 */
class CallForegroundService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val camera = intent?.getBooleanExtra(EXTRA_CAMERA, false) == true
        val manager = NotificationManagerCompat.from(this)
        manager.createNotificationChannel(NotificationChannel(CHANNEL, getString(R.string.call_in_progress), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, ID, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification_ttm)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(getString(R.string.call_in_progress))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
        ServiceCompat.startForeground(this, ID, notification, types(camera))
        return START_NOT_STICKY
    }

    /**
     * A call, its microphone, and the camera while it is on; the platform accepts only the types the
     * manifest declares for this service, so the rest are left out.
     */
    private fun types(camera: Boolean): Int {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return 0
        val wanted = ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            if (camera) ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA else 0
        return wanted and packageManager.getServiceInfo(ComponentName(this, javaClass), 0).foregroundServiceType
    }

    override fun onDestroy() {
        (application as TtmApplication).container.calls.serviceDestroyed()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "ttm_ongoing_call"
        private const val ID = 704
        private const val EXTRA_CAMERA = "camera"

        fun start(context: Context, cameraEnabled: Boolean) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, CallForegroundService::class.java).putExtra(EXTRA_CAMERA, cameraEnabled)
            )
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, CallForegroundService::class.java))
        }
    }
}

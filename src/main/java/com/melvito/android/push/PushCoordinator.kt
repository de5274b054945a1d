/*
 * Connects Firebase Cloud Messaging to the member's account. It registers the device token with
 * the server through a unique WorkManager job, and it removes the device when both notification
 * categories are off. Incoming data flows from parse to an enqueued PushValidationWorker and then
 * to handle, which re-parses it and checks the session, preferences and server state before
 * posting. register and unregister share one mutex, and one SharedPreferences file holds the
 * device ID, a token_requested flag and the recently handled event IDs.
 */
package com.melvito.android.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.google.android.gms.tasks.Task
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import com.melvito.android.MainActivity
import com.melvito.android.R
import com.melvito.android.calling.CallNotifications
import com.melvito.android.data.ApiClient
import com.melvito.android.data.ApiException
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.PreferencesRepository
import com.melvito.android.data.PushPreferences
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.MemberRepository
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

/**
 * Suspends until the Task succeeds or fails. The isActive checks stop a listener from resuming a
 * continuation that was already cancelled. Cancelling the coroutine does not cancel the Task.
 */
private suspend fun <T> Task<T>.awaitResult(): T = suspendCancellableCoroutine { continuation ->
    addOnSuccessListener { value ->
        if (continuation.isActive) continuation.resume(value)
    }
    addOnFailureListener { error ->
        if (continuation.isActive) continuation.resumeWithException(error)
    }
}

class PushCoordinator(
    private val context: Context,
    private val api: ApiClient,
    private val credentials: CredentialStore,
    private val preferences: PreferencesRepository,
    private val calls: CallRepository,
    private val members: MemberRepository
) {
    /**
     * initialize, messaging and scheduleRegistration return early when this is false.
     */
    val configured: Boolean = listOf(
        "YOUR_FIREBASE_API_KEY",
        "YOUR_FIREBASE_APP_ID",
        "YOUR_FIREBASE_PROJECT_ID",
        "YOUR_FCM_SENDER_ID"
    ).all { it.isNotBlank() }
    /**
     * Holds device_id, the token_requested flag and the events set of handled event IDs.
     */
    private val storage = context.getSharedPreferences("device_notifications", Context.MODE_PRIVATE)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes register with unregister so that a token upload and a token deletion never
     * interleave.
     */
    private val registrationLock = Mutex()
    /**
     * Creates a random UUID on first use and stores it with a synchronous commit. If the write
     * fails, check throws IllegalStateException, so an ID that was never stored is never sent and
     * then left impossible to delete.
     */
    private fun deviceId(): String = storage.getString("device_id", null) ?: UUID.randomUUID().toString().also {
        check(storage.edit().putString("device_id", it).commit())
    }

    @Synchronized fun initialize() {
        if (!configured) return
        if (FirebaseApp.getApps(context).none { it.name == FirebaseApp.DEFAULT_APP_NAME }) FirebaseApp.initializeApp(
            context,
            FirebaseOptions.Builder()
                .setApiKey("YOUR_FIREBASE_API_KEY")
                .setApplicationId("YOUR_FIREBASE_APP_ID")
                .setProjectId("YOUR_FIREBASE_PROJECT_ID")
                .setGcmSenderId("YOUR_FCM_SENDER_ID")
                .build()
        )
    }
    /**
     * Ensures the default app exists before asking for the messaging instance, which depends on
     * it.
     */
    @Synchronized private fun messaging(): FirebaseMessaging? {
        if (!configured) return null
        initialize()
        return FirebaseMessaging.getInstance()
    }

    /**
     * REPLACE cancels any pending or running registration and starts a fresh one, so the newest
     * preferences are the ones sent. The job waits for a network and backs off exponentially from
     * 30 s (30, 60, 120 s and so on).
     */
    fun scheduleRegistration() {
        if (!configured) return
        WorkManager.getInstance(context).enqueueUniqueWork(
            "ttm-device-registration",
            ExistingWorkPolicy.REPLACE,
            OneTimeWorkRequestBuilder<DeviceRegistrationWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS).build()
        )
    }

    /**
     * The flag tells unregisterLocked that a token exists and must be deleted.
     */
    fun onTokenChanged() {
        storage.edit().putBoolean("token_requested", true).apply()
        scheduleRegistration()
    }

    /**
     * Called from DeviceRegistrationWorker. It returns quietly when there is no session or member
     * ID.
     */
    suspend fun register() {
        registrationLock.withLock {
            val session = credentials.readSession() ?: return
            val startedMemberId = session.memberId ?: return
            val current = preferences.pushPreferences.first()
            // With both categories off, the device is removed instead. cancelRegistration is false
            // because this call may itself be running inside the registration job.
            if (!current.calls && !current.messages) {
                unregisterLocked(cancelRegistration = false)
                return
            }
            val instance = messaging() ?: return
            // Set before the token is requested, so a later unregister still deletes a token that
            // was created here.
            storage.edit().putBoolean("token_requested", true).apply()
            instance.isAutoInitEnabled = true
            val token = instance.token.awaitResult()
            // The session can change while the token fetch is suspended. Status 409 falls in
            // 400..499, so the worker fails instead of retrying.
            if (credentials.readSession()?.memberId != startedMemberId) {
                throw ApiException("session_changed", "Your session changed. Try again.", 409)
            }
            // Read again because setPreferences may have turned both categories off during the
            // token fetch.
            val latest = preferences.pushPreferences.first()
            if (!latest.calls && !latest.messages) {
                unregisterLocked(cancelRegistration = false)
                return
            }
            // The stored deviceId sent here is the same one unregisterLocked later DELETEs.
            api.obj("POST", "me/devices", JSONObject()
                .put("token", token)
                .put("platform", "android")
                .put("deviceId", deviceId())
                .put("locale", Locale.getDefault().language)
                .put("notifications", JSONObject().put("calls", latest.calls).put("messages", latest.messages)))
        }
    }

    /**
     * Preferences are saved first so that later register or handle calls read the new values. 703
     * is the message notification ID that handle posts.
     */
    suspend fun setPreferences(value: PushPreferences) {
        preferences.setPushPreferences(value)
        if (!value.calls) CallNotifications.dismissIncoming(context)
        if (!value.messages) context.getSystemService(NotificationManager::class.java).cancel(703)
        if (!value.calls && !value.messages) unregister()
        else scheduleRegistration()
    }

    /**
     * Also cancels the registration job so that it cannot re-register the device after removal.
     */
    suspend fun unregister() = registrationLock.withLock {
        unregisterLocked(cancelRegistration = true)
    }

    private suspend fun unregisterLocked(cancelRegistration: Boolean) {
        if (cancelRegistration) WorkManager.getInstance(context).cancelUniqueWork("ttm-device-registration")
        // Dropping the pending validation jobs keeps notifications from appearing after
        // notifications are turned off.
        WorkManager.getInstance(context).cancelAllWorkByTag("ttm-push-validation")
        val existingDeviceId = storage.getString("device_id", null)
        // The server removal needs both the stored device ID and a credential token, and it is
        // skipped without either.
        if (existingDeviceId != null && credentials.readToken() != null) {
            try {
                api.obj("DELETE", "me/devices/$existingDeviceId")
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // The server-side removal is best effort; local cleanup continues.
            }
        }
        // With no messaging instance there is no token to delete, so only notifications and the
        // handled-event set are cleared.
        val instance = messaging()
        if (instance == null) {
            context.getSystemService(NotificationManager::class.java).cancel(702)
            context.getSystemService(NotificationManager::class.java).cancel(703)
            storage.edit().remove("events").apply()
            return
        }
        // Stops Firebase from generating a new token on its own afterwards.
        instance.isAutoInitEnabled = false
        val tokenWasRequested = storage.getBoolean("token_requested", false)
        if (!tokenWasRequested) {
            context.getSystemService(NotificationManager::class.java).cancel(702)
            context.getSystemService(NotificationManager::class.java).cancel(703)
            storage.edit().remove("events").apply()
            return
        }
        // On failure token_requested stays set, so a later unregister tries the deletion again.
        try {
            instance.deleteToken().awaitResult()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            context.getSystemService(NotificationManager::class.java).cancel(702)
            context.getSystemService(NotificationManager::class.java).cancel(703)
            storage.edit().remove("events").apply()
            return
        }
        storage.edit().remove("token_requested").apply()
        context.getSystemService(NotificationManager::class.java).cancel(702)
        context.getSystemService(NotificationManager::class.java).cancel(703)
        storage.edit().remove("events").apply()
    }

    /**
     * Only validates the payload and hands it to WorkManager; invalid payloads are dropped.
     */
    fun enqueue(data: Map<String, String>) {
        val payload = PushPayload.parse(data) ?: return
        val input = workDataOf(
            "type" to payload.type,
            "eventId" to payload.eventId,
            "expiresAt" to payload.expiresAt,
            "callId" to payload.callId,
            "conversationId" to payload.conversationId
        )
        // The unique name per event with KEEP ignores a repeat delivery of an eventId whose job is
        // still queued or running. The tag lets unregisterLocked cancel all such jobs. If the
        // expedited quota is used up, the job runs as normal work.
        WorkManager.getInstance(context).enqueueUniqueWork(
            "push-${payload.eventId}",
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<PushValidationWorker>()
                .addTag("ttm-push-validation")
                .setInputData(input)
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                .build()
        )
    }

    /**
     * Parsed again with the current time, so an event that expired while its job waited is
     * dropped.
     */
    suspend fun handle(data: Map<String, String>) {
        val payload = PushPayload.parse(data) ?: return
        val memberId = credentials.readSession()?.memberId ?: return
        val selected = preferences.pushPreferences.first()
        // An event ID is recorded only when the end of the method is reached, so any early return
        // leaves the event eligible for a later run.
        val seen = storage.getStringSet("events", emptySet())?.toMutableSet() ?: mutableSetOf()
        if (payload.eventId in seen) return
        if (payload.type == "incoming_call") {
            if (!selected.calls) return
            // Non-null because parse rejects incoming_call payloads that lack a callId.
            val call = calls.get(payload.callId!!)
            // A notification is shown only for a ringing, non-appointment call addressed to this
            // member whose expiresAt is still in the future.
            if (call.appointment != null || call.recipientId != memberId || call.status != "ringing" ||
                !Instant.parse(call.expiresAt).isAfter(Instant.now())) return
            // Read again after the fetch in case the category was switched off meanwhile.
            if (!preferences.pushPreferences.first().calls) return
            CallNotifications.incoming(context, call.id, call.expiresAt)
        } else {
            if (!selected.messages) return
            val conversation = members.conversations().firstOrNull { it.id == payload.conversationId && it.unreadCount > 0 } ?: return
            if (!preferences.pushPreferences.first().messages) return
            val manager = context.getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(NotificationChannel("ttm_messages", context.getString(R.string.messages), NotificationManager.IMPORTANCE_DEFAULT))
            // FLAG_UPDATE_CURRENT replaces the extra on the existing request-code-703 intent, so a
            // tap opens the latest conversation. The fixed notification ID 703 also makes each new
            // message replace the previous one.
            val contentIntent = PendingIntent.getActivity(
                context, 703, Intent(context, MainActivity::class.java).putExtra("conversationId", conversation.id),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val notification = NotificationCompat.Builder(context, "ttm_messages")
                .setSmallIcon(R.drawable.ic_notification_ttm)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.new_message_notification))
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .build()
            // If posting throws SecurityException, the method returns without recording the event.
            try {
                manager.notify(703, notification)
            } catch (_: SecurityException) {
                return
            }
        }
        // Keeps at most 100 IDs: up to 99 earlier ones plus this one.
        storage.edit().putStringSet("events", (seen.toList().takeLast(99) + payload.eventId).toSet()).apply()
    }
}


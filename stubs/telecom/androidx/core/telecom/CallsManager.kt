// Stand-in for androidx.core:core-telecom, used because the platform Telecom service it drives is part of the device and absent here (Robolectric); only what the app calls.
package androidx.core.telecom

import android.content.Context
import android.os.ParcelUuid
import android.telecom.DisconnectCause
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOf

/**
 * Adds the app's calls to the system. The stand-in system has no other calls and no call screen of its
 * own: it takes each call at once, offers the earpiece and the speaker (a video call starts on the
 * speaker), reports the microphone as not muted, and keeps the call until the app disconnects it.
 */
class CallsManager(context: Context) {
    private var capabilities: Int? = null

    /** Registers the app's calling account with [capabilities]; calls can be added only after this. */
    fun registerAppWithTelecom(capabilities: Int) {
        this.capabilities = capabilities
    }

    /**
     * Adds a call and runs [block] in its scope; suspends until the call is disconnected. A video call
     * needs the video calling capability. The callbacks are the system's own requests, which only its call
     * screen or another call would make, so the stand-in never makes them.
     */
    suspend fun addCall(
        callAttributes: CallAttributesCompat,
        onAnswer: suspend (callType: Int) -> Unit,
        onDisconnect: suspend (disconnectCause: DisconnectCause) -> Unit,
        onSetActive: suspend () -> Unit,
        onSetInactive: suspend () -> Unit,
        block: CallControlScope.() -> Unit,
    ) {
        val registered = checkNotNull(capabilities) { "registerAppWithTelecom must be called before addCall." }
        require(callAttributes.callType != CallAttributesCompat.CALL_TYPE_VIDEO_CALL || registered and VIDEO_CALLING != 0) {
            "The app is not registered for video calls."
        }
        coroutineScope {
            val call = SystemCall(this, callAttributes)
            call.block()
            call.ended.await()
            // The call's own coroutines (its watchers) end with it.
            coroutineContext.cancelChildren()
        }
    }

    private class SystemCall(scope: CoroutineScope, attributes: CallAttributesCompat) : CallControlScope, CoroutineScope by scope {
        private val incoming = attributes.direction == CallAttributesCompat.DIRECTION_INCOMING
        private val endpoints = listOf(
            CallEndpointCompat("Earpiece", CallEndpointCompat.TYPE_EARPIECE, ParcelUuid(UUID.randomUUID())),
            CallEndpointCompat("Speaker", CallEndpointCompat.TYPE_SPEAKER, ParcelUuid(UUID.randomUUID())),
        )
        private val current = MutableStateFlow(endpoints[if (attributes.callType == CallAttributesCompat.CALL_TYPE_VIDEO_CALL) 1 else 0])
        private var answered = false
        val ended = CompletableDeferred<DisconnectCause>()

        override val currentCallEndpoint: Flow<CallEndpointCompat> = current.asStateFlow()
        override val availableEndpoints: Flow<List<CallEndpointCompat>> = flowOf(endpoints)
        override val isMuted: Flow<Boolean> = MutableStateFlow(false).asStateFlow()

        override suspend fun setActive() = result(!ended.isCompleted && (!incoming || answered))

        override suspend fun answer(callType: Int): CallControlResult {
            val ok = incoming && !answered && !ended.isCompleted
            if (ok) answered = true
            return result(ok)
        }

        override suspend fun disconnect(disconnectCause: DisconnectCause) = result(ended.complete(disconnectCause))

        override suspend fun requestEndpointChange(endpoint: CallEndpointCompat): CallControlResult {
            val ok = !ended.isCompleted && endpoint in endpoints
            if (ok) current.value = endpoint
            return result(ok)
        }

        private fun result(ok: Boolean) = if (ok) CallControlResult.Success() else CallControlResult.Error(ERROR_UNKNOWN)
    }

    private companion object {
        const val VIDEO_CALLING = 2
        const val ERROR_UNKNOWN = 1
    }
}

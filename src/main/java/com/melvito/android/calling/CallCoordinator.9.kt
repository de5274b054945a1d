package com.melvito.android.calling

import android.content.Context
import android.telecom.DisconnectCause
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CallCoordinator(
    internal val context: Context,
    internal val repository: CallRepository,
    private val scope: CoroutineScope,
) : IncludedMeetingMedia {
    internal var appForeground = false
    internal var closing = false
    private var connecting: Job? = null
    private var monitor: Job? = null
    var room: Room? = null
        private set
    private var roomEvents: Job? = null
    private var stats: Job? = null
    private var telecomJob: Job? = null
    private var telecomScope: CallControlScope? = null
    internal val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    fun toggleCamera(): Job = launchOperation {
        val enabled = !_state.value.cameraEnabled
        // Turning the camera off is always allowed; turning it on needs the app visible and
        // permission granted.
        check(!enabled || (appForeground && permitted(true))) { "Grant camera permission while the app is visible." }
        // The service gets the requested camera state before the room changes; the catch below
        // restores the state still in effect.
        CallForegroundService.start(context, enabled)
        try {
            room?.localParticipant?.setCameraEnabled(enabled)
            _state.update { it.copy(cameraEnabled = enabled) }
            updateTracks()
        } catch (e: CancellationException) {
            // Cancellation is rethrown untouched so it never resets the service or counts as a
            // failure.
            throw e
        } catch (e: Exception) {
            // Put the foreground service back in line with the camera state that is still in effect.
            if (!closing) {
                runCatching { CallForegroundService.start(context, _state.value.cameraEnabled) }
            }
            throw e
        }
    }

    fun switchCamera(): Job = launchOperation {
        val track = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        track?.switchCamera()
    }

    fun selectEndpoint(endpoint: CallEndpointCompat): Job = launchOperation {
        telecomScope?.requestEndpointChange(endpoint)
    }

    fun end(reason: String = "user_ended"): Job = scope.launch {
        val call = _state.value.call ?: return@launch
        if (closing) return@launch
        // The device is released before the server call, so the call ends locally even if the
        // request fails.
        finishDevice()
        try {
            val ended = repository.end(call.id, reason)
            _state.update { it.copy(call = ended, statusMessage = null) }
            refreshBilling(ended)
            reconcileTerminalBilling(ended)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { state ->
                val current = state.call
                // The message applies only if the same call is still shown and the server still
                // reports it active.
                if (current != null && current.id == call.id) {
                    state.copy(
                        statusMessage = if (current.active) "Ended on this device. Waiting for server confirmation." else null,
                    )
                } else {
                    state
                }
            }
        }
    }

    internal suspend fun finishDevice() {
        // Runs to completion even when the caller is cancelled, so the device is always released.
        withContext(NonCancellable) {
            // Repeat calls return here, so teardown runs once.
            if (closing) return@withContext
            closing = true
            monitor?.cancel()
            stats?.cancel()
            connecting?.cancel()
            roomEvents?.cancel()
            // Disconnect precedes release, and clearing the room turns later room operations into
            // no-ops.
            room?.disconnect()
            room?.release()
            room = null
            // A telecom failure must not stop the remaining cleanup.
            runCatching { telecomScope?.disconnect(DisconnectCause(DisconnectCause.LOCAL)) }
            telecomScope = null
            telecomJob?.cancel()
            _state.update {
                it.copy(
                    connectionState = "disconnected",
                    localVideoTrack = null,
                    remoteVideoTrack = null,
                    remoteVideoEnabled = false,
                    connectionQuality = "unknown",
                    participants = emptyList(),
                    ended = true,
                )
            }
            CallForegroundService.stop(context)
        }
    }
}

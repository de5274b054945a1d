package com.melvito.android.calling

import android.content.Context
import android.net.Uri
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallsManager
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import io.livekit.android.room.Room
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CallCoordinator(
    private val context: Context,
    private val credentials: CredentialStore
) : IncludedMeetingMedia {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val callsManager = CallsManager(context)
    var room: Room? = null
        private set
    private var telecomScope: CallControlScope? = null
    private var telecomJob: Job? = null
    internal var closing = false
    internal var systemMuted = false
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    private suspend fun ensureTelecom(call: MemberCall) {
        val ready = CompletableDeferred<CallControlScope>()
        // Baseline and video calling capabilities.
        callsManager.registerAppWithTelecom(3)
        // A call counts as incoming only when it has no appointment and its recipient is the
        // signed-in member; without a session it is treated as outgoing.
        val isIncomingCall =
            call.appointment == null && call.recipientId == credentials.readSession()?.memberId
        val direction =
            if (isIncomingCall) {
                CallAttributesCompat.DIRECTION_INCOMING
            } else {
                CallAttributesCompat.DIRECTION_OUTGOING
            }
        val type = if (_state.value.cameraEnabled) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL
        val attributes = CallAttributesCompat(
            displayName = _state.value.partnerName,
            address = Uri.parse("ttm-call:${call.id}"),
            direction = direction,
            callType = type,
            callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE
        )
        telecomJob = scope.launch {
            try {
                callsManager.addCall(
                    attributes,
                    { },
                    { disconnectTelecom("telecom_disconnect") },
                    { setActiveTelecom() },
                    { setInactiveTelecom() }
                ) {
                    // Set the scope before completing ready, so the answer call after the await
                    // finds it.
                    telecomScope = this
                    ready.complete(this)
                    CallForegroundService.start(context, _state.value.cameraEnabled)
                    launch {
                        isMuted.collect { muted ->
                            systemMuted = muted
                            applyMicrophone()
                        }
                    }
                    launch { watchTelecomVideo() }
                    launch { watchTelecomState() }
                }
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that tearing down the job is not treated as a failed
                // system call.
                throw error
            } catch (error: Exception) {
                // If the failure comes after the scope was handed over, ready stays completed and
                // only the end path runs.
                if (!ready.isCompleted) ready.completeExceptionally(error)
                // Skip ending while already closing, so teardown does not end the call twice.
                if (!closing) end("system_call_failed")
            }
        }
        // Registration must hand back a scope within 15 seconds, or a timeout exception is thrown;
        // a failure before that is rethrown here.
        withTimeout(15_000) { ready.await() }
        // Incoming calls are answered with the same call type they were registered with.
        if (isIncomingCall) telecomScope?.answer(type)
    }

    private suspend fun activateTelecom() {
        telecomScope?.setActive()
    }

    internal fun updateTracks() {
        val current = room ?: return
        _state.update { state ->
            val localVideo = if (state.cameraEnabled) {
                current.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
            } else {
                null
            }
            val remoteVideo = current.remoteParticipants.values
                .flatMap { participant -> participant.videoTrackPublications }
                .firstNotNullOfOrNull { (publication, track) ->
                    track.takeUnless { publication.muted } as? VideoTrack
                }
            state.copy(
                localVideoTrack = localVideo,
                remoteVideoTrack = remoteVideo,
                hasRemoteParticipants = current.remoteParticipants.isNotEmpty()
            )
        }
    }

    internal suspend fun applyMicrophone() {
        // The microphone stays off while the system has muted the call, whatever the user's
        // choice.
        val enabled = _state.value.microphoneEnabled && !systemMuted
        room?.localParticipant?.setMicrophoneEnabled(enabled)
    }

    fun toggleMicrophone(): Job = launchOperation {
        val next = !_state.value.microphoneEnabled
        room?.localParticipant?.setMicrophoneEnabled(next && !systemMuted)
        // The state keeps the user's choice, not the combined value, so a later system unmute
        // restores it.
        _state.update { state -> state.copy(microphoneEnabled = next) }
    }
}

package com.melvito.android.calling

import android.content.Context
import com.melvito.android.domain.CallJoinGrant
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class CallCoordinator(
    private val context: Context,
    private val repository: CallRepository,
    private val scope: CoroutineScope,
) : IncludedMeetingMedia {
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()
    private val joinLock = Mutex()
    var room: Room? = null
        private set

    private var connecting: Job? = null

    private var roomEvents: Job? = null

    private var stats: Job? = null

    private var systemMuted = false

    private fun connectCurrent(includedGrant: CallJoinGrant?) {
        val call = _state.value.call ?: return
        connecting = scope.launch {
            joinLock.withLock {
                // Re-checked under the lock so queued joins do nothing once a room exists, the
                // device has ended the call, or another call has replaced this one while waiting.
                if (room != null || _state.value.deviceEnded || _state.value.call?.id != call.id) return@withLock
                try {
                    val latest = repository.get(call.id)
                    check(latest.joinable) { "This call is no longer available to join." }
                    // Appointment calls must be joined with the grant handed in by the caller.
                    val grant = if (latest.appointment != null) {
                        requireNotNull(includedGrant) { "Explicit appointment Join is required." }
                    } else {
                        repository.joinGrant(call.id)
                    }
                    // The call may have ended or changed while the grant was being fetched.
                    if (_state.value.deviceEnded || _state.value.call?.id != call.id) return@withLock
                    // Any non-wss URL fails the join and ends the call as "media_failed".
                    require(grant.serverUrl.startsWith("wss://")) { "Calls require a secure connection." }
                    // An appointment grant must still be valid now and must expire no later than
                    // the appointment's join window; a malformed timestamp throws and takes the
                    // failure path.
                    latest.appointment?.let { appointment ->
                        check(
                            Instant.parse(grant.expiresAt).isAfter(Instant.now()) &&
                                !Instant.parse(grant.expiresAt).isAfter(Instant.parse(appointment.joinClosesAt))
                        ) { "The included meeting grant expired." }
                    }
                    ensureTelecom(latest)
                    val newRoom = LiveKit.create(
                        context,
                        overrides = LiveKitOverrides(
                            audioOptions = AudioOptions(
                                AudioType.CallAudioType(),
                                NoAudioHandler(),
                                null,
                                null,
                                false,
                                null,
                                true,
                            ),
                        ),
                    )
                    // Set before connecting so a concurrent join sees a room and returns.
                    room = newRoom
                    // Collection starts before connect so events raised while connecting also
                    // refresh tracks.
                    roomEvents = scope.launch {
                        newRoom.events.collect { updateTracks() }
                    }
                    _state.update { it.copy(connectionState = "connecting") }
                    newRoom.connect(grant.serverUrl, grant.participantToken)
                    // The microphone stays off while the system has muted it, even if the user
                    // enabled it.
                    newRoom.localParticipant.setMicrophoneEnabled(_state.value.microphoneEnabled && !systemMuted)
                    newRoom.localParticipant.setCameraEnabled(_state.value.cameraEnabled)
                    updateTracks()
                    stats = scope.launch {
                        updateTracks()
                    }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so a cancelled join is not reported as a media
                    // failure or ends the call.
                    throw e
                } catch (e: Exception) {
                    // Any failure here, including a failed check above, records the message and
                    // ends the call.
                    _state.update { it.copy(error = e.message ?: "Unable to connect media.") }
                    end("media_failed")
                }
            }
        }
    }
}

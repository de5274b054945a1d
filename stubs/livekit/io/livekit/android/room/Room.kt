// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room

import io.livekit.android.audio.AudioHandler
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import java.net.URI
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import livekit.org.webrtc.RTCStatsCollectorCallback
import livekit.org.webrtc.RTCStatsReport

/**
 * A room that connects locally: connect checks the address and token, waits a moment and is connected, with
 * nobody else in the room and no media. Its state changes are reported as [events].
 */
class Room internal constructor(private val audioHandler: AudioHandler?) {
    enum class State { CONNECTING, CONNECTED, DISCONNECTED, RECONNECTING }

    private val bus = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    private var released = false

    val events: EventListenable<RoomEvent> = object : EventListenable<RoomEvent> {
        override val events: SharedFlow<RoomEvent> = bus.asSharedFlow()
    }

    @Volatile
    var state: State = State.DISCONNECTED
        private set

    /** This device in the room; it can publish only while the room is connected. */
    val localParticipant = LocalParticipant { state == State.CONNECTED }

    /** Nobody else joins a local room. */
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> = emptyMap()

    /** Connects to [url] (ws, wss, http or https) with [token]; a bad address or empty token fails the join. */
    suspend fun connect(url: String, token: String) {
        check(!released) { "Room has been released." }
        state = State.CONNECTING
        try {
            val address = URI(url)
            require(address.scheme in SCHEMES && !address.host.isNullOrEmpty()) { "Invalid url: $url" }
            require(token.isNotBlank()) { "A token is required to connect." }
            delay(CONNECT_MILLIS)
            check(state == State.CONNECTING) { "Disconnected while connecting." }
        } catch (e: Exception) {
            if (state == State.CONNECTING) state = State.DISCONNECTED
            if (e !is CancellationException) bus.emit(RoomEvent.FailedToConnect(this, e))
            throw e
        }
        audioHandler?.start()
        state = State.CONNECTED
        bus.emit(RoomEvent.Connected(this))
    }

    /** Leaves the room, stopping local tracks; does nothing if not connected or connecting. */
    fun disconnect() {
        val was = state
        if (was == State.DISCONNECTED) return
        state = State.DISCONNECTED
        localParticipant.unpublishAll()
        if (was == State.CONNECTED) audioHandler?.stop()
        bus.tryEmit(RoomEvent.Disconnected(this, null))
    }

    /** Disconnects; the room cannot connect again. */
    fun release() {
        disconnect()
        released = true
    }

    /** Stats of the connection receiving others' media: with nobody else here it has no streams. */
    fun getSubscriberRTCStats(callback: RTCStatsCollectorCallback) {
        callback.onStatsDelivered(RTCStatsReport(System.currentTimeMillis() * 1000.0, emptyMap()))
    }

    private companion object {
        const val CONNECT_MILLIS = 50L
        val SCHEMES = setOf("ws", "wss", "http", "https")
    }
}

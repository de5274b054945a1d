/*
 * Maps LiveKit room events onto the coordinator's shared state. It ends the call when media
 * disconnects or fails to connect. collectRoomEvents feeds it, and each event first updates
 * _state, then refreshes tracks.
 */
package com.melvito.android.calling

import io.livekit.android.events.RoomEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class RoomEventCollector(
    private val coordinator: CallCoordinator,
) : FlowCollector<RoomEvent> {
    override suspend fun emit(value: RoomEvent) {
        // Connected and Reconnected both clear any earlier error. Quality is stored as the
        // lowercased enum name.
        when (value) {
            is RoomEvent.Connected,
            is RoomEvent.Reconnected,
            -> coordinator._state.update { it.copy(sdkState = "connected", error = null) }
            is RoomEvent.Reconnecting -> coordinator._state.update { it.copy(sdkState = "reconnecting") }
            is RoomEvent.Disconnected -> {
                coordinator._state.update { it.copy(sdkState = "disconnected") }
                // end is called only while coordinator.closing is false.
                if (!coordinator.closing) coordinator.end("media_disconnected")
            }
            is RoomEvent.FailedToConnect -> {
                coordinator._state.update { it.copy(error = "Unable to connect media.") }
                if (!coordinator.closing) coordinator.end("media_failed")
            }
            is RoomEvent.ConnectionQualityChanged ->
                coordinator._state.update { it.copy(quality = value.quality.name.lowercase()) }
            else -> Unit
        }
        // Runs after every event, including those the when ignores.
        coordinator.updateTracks()
    }
}

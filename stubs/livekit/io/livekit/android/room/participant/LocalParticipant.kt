// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.participant

import io.livekit.android.room.track.CameraPosition
import io.livekit.android.room.track.LocalAudioTrack
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.LocalVideoTrackOptions
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

/**
 * This device in the room. Turning the microphone or camera on publishes its track (or unmutes the one
 * published before); turning it off mutes and disables it. No media is captured.
 */
class LocalParticipant internal constructor(private val connected: () -> Boolean) : Participant() {

    /** Returns false when the microphone cannot be turned on because the room is not connected. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.MICROPHONE, enabled)

    /** Returns false when the camera cannot be turned on because the room is not connected. */
    suspend fun setCameraEnabled(enabled: Boolean): Boolean = setEnabled(Track.Source.CAMERA, enabled)

    private fun setEnabled(source: Track.Source, enabled: Boolean): Boolean = synchronized(publications) {
        val publication = publications[source]
        if (enabled && publication == null) {
            if (!connected()) return false
            val track = if (source == Track.Source.CAMERA) {
                LocalVideoTrack("camera", LocalVideoTrackOptions(position = CameraPosition.FRONT))
            } else {
                LocalAudioTrack("microphone")
            }
            publications[source] = TrackPublication(track, source)
        } else if (publication != null) {
            publication.muted = !enabled
            publication.track?.enabled = enabled
        }
        true
    }

    /** Stops and drops every published track, as leaving the room does. */
    internal fun unpublishAll() = synchronized(publications) {
        publications.values.forEach { it.track?.stop() }
        publications.clear()
    }
}

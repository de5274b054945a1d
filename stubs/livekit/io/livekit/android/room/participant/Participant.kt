// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.participant

import io.livekit.android.room.track.Track
import io.livekit.android.room.track.TrackPublication

/** Someone in a room, with the tracks they publish. */
open class Participant internal constructor() {
    @JvmInline
    value class Identity(val value: String)

    internal val publications = LinkedHashMap<Track.Source, TrackPublication>()

    /** The video publications with their tracks. */
    val videoTrackPublications: List<Pair<TrackPublication, Track?>>
        get() = synchronized(publications) { publications.values.filter { it.kind == Track.Kind.VIDEO } }
            .map { it to it.track }

    /** The publication from [source], if any. */
    fun getTrackPublication(source: Track.Source): TrackPublication? = synchronized(publications) { publications[source] }
}

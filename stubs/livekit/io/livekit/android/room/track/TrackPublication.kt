// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.track

/** A track as published in the room; a muted publication sends nothing. */
open class TrackPublication internal constructor(val track: Track?, val source: Track.Source) {
    var muted: Boolean = false
        internal set

    val kind: Track.Kind get() = track?.kind ?: Track.Kind.UNKNOWN
}

// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.track

/** A video track. */
abstract class VideoTrack internal constructor(name: String) : Track(name, Kind.VIDEO)

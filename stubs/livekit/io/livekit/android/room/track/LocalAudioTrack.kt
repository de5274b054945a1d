// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.track

/** This device's microphone track. */
class LocalAudioTrack internal constructor(name: String) : Track(name, Kind.AUDIO)

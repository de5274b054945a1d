// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.track

/** Which camera a local video track captures from. */
data class LocalVideoTrackOptions(val deviceId: String? = null, val position: CameraPosition? = CameraPosition.FRONT)

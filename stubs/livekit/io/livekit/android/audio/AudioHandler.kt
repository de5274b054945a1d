// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.audio

/** Sets audio up while a room is connected. */
interface AudioHandler {
    fun start()
    fun stop()
}

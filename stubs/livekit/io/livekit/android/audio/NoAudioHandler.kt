// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.audio

/** Leaves audio setup to the app. */
class NoAudioHandler : AudioHandler {
    override fun start() {}
    override fun stop() {}
}

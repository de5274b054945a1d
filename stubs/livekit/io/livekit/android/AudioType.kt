// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android

/** How played audio is routed; with no media engine the choice is only kept. */
sealed class AudioType {
    /** Audio of a call. */
    class CallAudioType : AudioType()
}

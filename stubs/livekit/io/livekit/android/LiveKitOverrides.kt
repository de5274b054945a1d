// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android

/** Replacements for the library's defaults. */
class LiveKitOverrides(val audioOptions: AudioOptions? = null)

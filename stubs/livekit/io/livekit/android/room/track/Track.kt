// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.track

/** A media track. Disabled tracks send nothing; a stopped track stays disabled. */
abstract class Track internal constructor(val name: String, val kind: Kind) {
    enum class Kind { AUDIO, VIDEO, UNKNOWN }
    enum class Source { CAMERA, MICROPHONE, SCREEN_SHARE, UNKNOWN }

    private var stopped = false

    var enabled: Boolean = true
        set(value) {
            field = value && !stopped
        }

    open fun stop() {
        stopped = true
        enabled = false
    }
}

// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android

import android.content.Context
import io.livekit.android.room.Room
import io.livekit.android.util.LoggingLevel

/** Entry point: makes rooms and keeps the logging settings it is given (the stand-in itself writes no logs). */
object LiveKit {
    var loggingLevel: LoggingLevel = LoggingLevel.OFF
    var enableWebRTCLogging: Boolean = false

    /** A new, unconnected room using the audio options in [overrides]. */
    fun create(appContext: Context, overrides: LiveKitOverrides = LiveKitOverrides()): Room =
        Room(overrides.audioOptions?.audioHandler)
}

// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.track

/** This device's camera track; the device is taken to have a front and a back camera. */
class LocalVideoTrack internal constructor(name: String, options: LocalVideoTrackOptions) : VideoTrack(name) {
    var options: LocalVideoTrackOptions = options
        private set

    /**
     * Switches to the camera at [position], or with no position to the other camera. [deviceId] is kept as
     * the chosen device.
     */
    fun switchCamera(deviceId: String? = null, position: CameraPosition? = null) {
        val next = position ?: if (options.position == CameraPosition.BACK) CameraPosition.FRONT else CameraPosition.BACK
        options = options.copy(deviceId = deviceId, position = next)
    }
}

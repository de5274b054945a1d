// Stand-in for LiveKit's WebRTC classes, used because the media engine can't run here (Robolectric); only what the app calls.
package livekit.org.webrtc

/** Receives a stats report. */
fun interface RTCStatsCollectorCallback {
    fun onStatsDelivered(report: RTCStatsReport)
}

// Stand-in for LiveKit's WebRTC classes, used because the media engine can't run here (Robolectric); only what the app calls.
package livekit.org.webrtc

/** The stats of a connection at one moment, by stats id. */
class RTCStatsReport internal constructor(val timestampUs: Double, val statsMap: Map<String, RTCStats>)

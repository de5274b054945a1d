// Stand-in for LiveKit's WebRTC classes, used because the media engine can't run here (Robolectric); only what the app calls.
package livekit.org.webrtc

/** One stats object: its type (such as "inbound-rtp") and its named values. */
class RTCStats internal constructor(
    val timestampUs: Double,
    val type: String,
    val id: String,
    val members: Map<String, Any>,
)

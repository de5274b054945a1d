// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.participant

enum class ConnectionQuality { EXCELLENT, GOOD, POOR, LOST, UNKNOWN }

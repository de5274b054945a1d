// Stand-in for the LiveKit SDK, used because its media engine can't run here (Robolectric); only what the app calls.
package io.livekit.android.room.participant

/** Another member in the room. A local room has none. */
class RemoteParticipant internal constructor() : Participant()

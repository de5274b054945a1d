package com.melvito.android.calling

/**
 * Turns off the local microphone, doing nothing when no room exists.
 */
internal suspend fun disableMicrophone(coordinator: CallCoordinator) {
    coordinator.room?.localParticipant?.setMicrophoneEnabled(false)
}

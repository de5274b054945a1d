/*
 * Hands the telecom microphone request straight to the coordinator.
 */
package com.melvito.android.calling

suspend fun applyMicrophoneForTelecom(coordinator: CallCoordinator) {
    coordinator.applyMicrophone()
}

package com.melvito.android.calling

import android.telecom.DisconnectCause

/**
 * Ends the coordinator's call with reason system_hangup, ignoring cause.
 */
suspend fun onTelecomHangup(coordinator: CallCoordinator, cause: DisconnectCause) {
    coordinator.end("system_hangup")
}

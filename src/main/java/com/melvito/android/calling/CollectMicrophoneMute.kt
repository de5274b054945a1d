/*
 * Stores each system mute state from the call scope, then calls applyMicrophone after every
 * change.
 */
package com.melvito.android.calling

import androidx.core.telecom.CallControlScope

internal suspend fun CallCoordinator.collectMicrophoneMute(scope: CallControlScope) {
    scope.isMuted.collect { muted ->
        systemMuted = muted
        applyMicrophone()
    }
}

/*
 * Copies each endpoint list the call scope emits into the coordinator's state.
 */
package com.melvito.android.calling

import androidx.core.telecom.CallControlScope
import kotlinx.coroutines.flow.update

internal suspend fun CallCoordinator.collectAvailableEndpoints(scope: CallControlScope) {
    scope.availableEndpoints.collect { list ->
        _state.update { current ->
            current.copy(
                endpoints = list
            )
        }
    }
}

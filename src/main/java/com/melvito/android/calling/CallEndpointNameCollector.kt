/*
 * Flow collector that writes the name of each telecom call endpoint into the coordinator's shared
 * state. Only the audioEndpoint field changes.
 */
package com.melvito.android.calling

import androidx.core.telecom.CallEndpointCompat
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class CallEndpointNameCollector(
    private val coordinator: CallCoordinator,
) : FlowCollector<CallEndpointCompat> {
    override suspend fun emit(endpoint: CallEndpointCompat) {
        coordinator._state.update { it.copy(audioEndpoint = endpoint.name.toString()) }
    }
}

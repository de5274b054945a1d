/*
 * Streams the telecom current endpoint into the coordinator until collection stops.
 */
package com.melvito.android.calling

import androidx.core.telecom.CallControlScope

internal suspend fun CallControlScope.collectCallEndpoint(coordinator: CallCoordinator) {
    currentCallEndpoint.collect(CallEndpointNameCollector(coordinator))
}

package com.melvito.android.calling

import com.melvito.android.domain.PlatformEvent

/**
 * Call events, and a realtime stream that reconnected and may have missed some, make the coordinator
 * read the calls again; other events are not about calls.
 */
internal suspend fun handlePlatformEvent(event: PlatformEvent, coordinator: CallCoordinator) {
    if (event.type.startsWith("call") || event.type == "stream.connected") coordinator.refreshIncoming().join()
}

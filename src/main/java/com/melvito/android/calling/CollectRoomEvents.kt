/*
 * Streams LiveKit room events into RoomEventCollector for the given coordinator.
 */
package com.melvito.android.calling

import io.livekit.android.room.Room

internal suspend fun collectRoomEvents(activeRoom: Room, coordinator: CallCoordinator) {
    activeRoom.events.events.collect(RoomEventCollector(coordinator))
}

/*
 * Updates the coordinator's shared state with subscriber receive counters. The loop runs until the
 * scope is cancelled or the coordinator holds another room.
 */
package com.melvito.android.calling

import io.livekit.android.room.Room
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive

// Every two seconds, sums decoded video frames and received audio packets over inbound RTP streams
// while this room is still the coordinator's current room.
internal suspend fun pollSubscriberStats(scope: CoroutineScope, coordinator: CallCoordinator, activeRoom: Room) {
    // The identity check stops the loop once coordinator.room is null or any other Room instance.
    while (scope.isActive && coordinator.room === activeRoom) {
        activeRoom.getSubscriberRTCStats { report ->
            var framesDecoded = 0L
            var packetsReceived = 0L
            // Totals restart at zero for each report, so state holds absolute sums: two video
            // streams with 100 and 50 frames decoded give 150.
            report.statsMap.values
                .filter { it.type == "inbound-rtp" }
                .forEach { stat ->
                    val kind = stat.members["kind"] ?: stat.members["mediaType"]
                    // A missing or non-numeric counter adds 0.
                    if (kind == "video") framesDecoded += (stat.members["framesDecoded"] as? Number)?.toLong() ?: 0L
                    if (kind == "audio") packetsReceived += (stat.members["packetsReceived"] as? Number)?.toLong() ?: 0L
                }
            // Checked again here, so a report for a room that has since been replaced leaves the
            // state untouched.
            if (coordinator.room === activeRoom) {
                coordinator._state.update { it.copy(receivedVideoFrames = framesDecoded, receivedAudioPackets = packetsReceived) }
            }
        }
        delay(2_000)
    }
}

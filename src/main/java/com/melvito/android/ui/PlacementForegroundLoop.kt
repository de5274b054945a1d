package com.melvito.android.ui

import kotlinx.coroutines.delay

/** Marks placement as foreground and ticks it every 20 seconds until the loop is cancelled. */
internal suspend fun placementForegroundLoop(model: MemberViewModel) {
    model.setPlacementForeground(true)
    try {
        model.placementForegroundTick()
        while (true) {
            delay(20_000)
            model.placementForegroundTick()
        }
    } finally {
        // Runs on cancellation too, so placement never stays marked foreground once the loop ends.
        model.setPlacementForeground(false)
    }
}

/*
 * Suspends while forwarding each platform event to an EventCollector bound to this view model.
 */
package com.melvito.android.ui

import com.melvito.android.domain.PlatformEvent

import kotlinx.coroutines.flow.Flow

internal suspend fun PaidAppointmentsViewModel.collectPlatformEvents(events: Flow<PlatformEvent>) {
    events.collect(EventCollector(this))
}

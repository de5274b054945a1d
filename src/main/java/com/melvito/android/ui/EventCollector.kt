/*
 * Reacts to appointment and stream events by reloading the view model's booking list and its
 * selected booking.
 */
package com.melvito.android.ui

import com.melvito.android.domain.PlatformEvent

import kotlinx.coroutines.flow.FlowCollector

internal class EventCollector(private val viewModel: PaidAppointmentsViewModel) : FlowCollector<PlatformEvent> {
    override suspend fun emit(value: PlatformEvent) {
        val relevant = setOf("appointment.updated", "appointment.meeting.updated", "stream.connected")
        if (value.type in relevant) {
            // The list reloads only if one was already loaded, meaning bookings is non-null;
            // events of other types do nothing.
            if (viewModel._state.value.bookings != null) viewModel.loadList()
            viewModel._state.value.selectedId?.let { viewModel.loadBooking(it) }
        }
    }
}

package com.melvito.android.ui

/**
 * One-off events from PaidAppointmentsViewModel to the screen; OpenBooking asks it to show the
 * booking with that id.
 */
sealed class PaidAppointmentEffect {
    data class OpenBooking(val id: String) : PaidAppointmentEffect()
}

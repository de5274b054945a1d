/*
 * Models each appointment action as one case of a sealed interface, so an exhaustive when over a
 * command must handle every case.
 */
package com.melvito.android.domain

sealed interface AppointmentCommand {
    /**
     * Only Reserve starts from a quote; every other case carries an existing paid booking.
     */
    data class Reserve(val quote: AppointmentBookingQuote) : AppointmentCommand
    data class Accept(val booking: PaidAppointmentBooking) : AppointmentCommand
    data class Decline(val booking: PaidAppointmentBooking, val reason: String) : AppointmentCommand
    data class Reschedule(
        val booking: PaidAppointmentBooking,
        val window: AvailabilityWindow,
        val reason: String
    ) : AppointmentCommand

    data class DecideReschedule(
        val booking: PaidAppointmentBooking,
        val proposalId: String,
        val accept: Boolean
    ) : AppointmentCommand

    data class Cancel(val booking: PaidAppointmentBooking, val reason: String) : AppointmentCommand
}

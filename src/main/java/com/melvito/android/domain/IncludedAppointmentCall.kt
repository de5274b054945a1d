/*
 * Links a booking to an appointment, with the join cutoff kept as a string.
 */
package com.melvito.android.domain

data class IncludedAppointmentCall(
    val bookingId: String,
    val appointmentId: String,
    val joinClosesAt: String
)

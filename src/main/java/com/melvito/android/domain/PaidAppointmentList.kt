/*
 * Wraps a list of bookings with an enabled flag and an evaluation time.
 */
package com.melvito.android.domain

data class PaidAppointmentList(
    val enabled: Boolean,
    val items: List<PaidAppointmentBooking>,
    val evaluatedAt: String,
)

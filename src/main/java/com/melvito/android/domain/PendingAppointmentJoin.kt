/*
 * Holds an appointment join's owner, booking and request ids; the call id defaults to null and
 * terminalConfirmed to false.
 */
package com.melvito.android.domain

class PendingAppointmentJoin(
    val ownerId: String,
    val bookingId: String,
    val requestId: String,
    val callId: String? = null,
    val terminalConfirmed: Boolean = false,
) {
    override fun toString(): String = "PendingAppointmentJoin(redacted)"
}

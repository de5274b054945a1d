/*
 * Pairs an appointment command with its owner id and request id.
 */
package com.melvito.android.domain

class PendingAppointmentAction(
    val ownerId: String,
    val requestId: String,
    val command: AppointmentCommand,
) {
    override fun toString(): String = "PendingAppointmentAction(redacted)"
}

/*
 * Immutable value for one paid appointment booking: identifiers, product and window, a string
 * state, string timestamps, and nested meeting, settlement and optional finance and attendance
 * data.
 */
package com.melvito.android.domain

data class PaidAppointmentBooking(
    val id: String,
    val appointmentId: String,
    val version: Int,
    val introductionId: String,
    val payerId: String,
    val otherId: String,
    val product: AppointmentServiceProduct,
    val window: AvailabilityWindow,
    val state: String,
    val confirmationExpiresAt: String,
    val cancelCutoffAt: String,
    val createdAt: String,
    val updatedAt: String,
    val meeting: AppointmentMeetingWindow,
    val settlement: AppointmentSettlement,
    val payerFinance: AppointmentPayerFinance?,
    val attendance: AppointmentAttendance?,
    val rescheduleProposals: List<AppointmentReschedule>,
    val reasonCode: String?,
    val evaluatedAt: String,
) {
    /**
     * True only for an exact, case-sensitive match with one of the six listed states; any other
     * string, such as "Cancelled" or an unknown state, gives false.
     */
    val terminal: Boolean
        get() = state in setOf("completed", "declined", "cancelled", "expired", "no_show", "failed")
}

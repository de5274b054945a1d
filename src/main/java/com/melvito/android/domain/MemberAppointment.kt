/*
 * Appointment record that keeps times, timezone and status as plain strings, with nested terms and
 * reschedule proposals.
 */
package com.melvito.android.domain

data class MemberAppointment(
    val id: String,
    val introductionId: String,
    val profile: Profile,
    val startsAt: String,
    val endsAt: String,
    val timezone: String,
    val status: String,
    val location: String,
    val terms: AppointmentTerms,
    val proposals: List<RescheduleProposal>
)

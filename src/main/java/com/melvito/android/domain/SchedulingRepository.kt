/*
 * Declares the member scheduling operations, all suspending: read and save availability, list
 * appointments, and fetch shared slots for an introduction before booking, proposing, deciding or
 * cancelling.
 */
package com.melvito.android.domain

interface SchedulingRepository {
    suspend fun availability(): List<AvailabilityWindow>
    /**
     * Returns a list of windows, which may differ from the list that was sent.
     */
    suspend fun saveAvailability(windows: List<AvailabilityWindow>): List<AvailabilityWindow>
    suspend fun appointments(): List<MemberAppointment>
    suspend fun slots(
        introductionId: String,
        date: String,
        timezone: String,
        durationMinutes: Int,
    ): SharedSlots
    suspend fun book(introductionId: String, window: AvailabilityWindow)
    suspend fun propose(
        id: String,
        window: AvailabilityWindow,
        reason: String,
    )

    suspend fun decide(
        id: String,
        proposalId: String,
        accept: Boolean,
    )

    suspend fun cancel(
        id: String,
        reason: String,
    )
}

/*
 * Declares the data source for paid appointments, covering the catalogue, introductions, slot
 * lookup, quoting, reservation and later booking changes; most calls suspend, while the three
 * pending-action accessors are plain functions.
 */
package com.melvito.android.domain

import org.json.JSONException

interface PaidAppointmentsRepository {
    suspend fun catalogue(): AppointmentProductCatalogue?
    suspend fun introductions(): List<AppointmentIntroductionChoice>
    suspend fun slots(
        introductionId: String,
        date: String,
        timezone: String,
        product: AppointmentServiceProduct,
    ): List<AvailabilityWindow>
    /**
     * Only quote declares JSONException in its signature, so Java callers must handle it, while
     * Kotlin callers are not forced to.
     */
    @Throws(JSONException::class)
    suspend fun quote(
        introduction: AppointmentIntroductionChoice,
        product: AppointmentServiceProduct,
        window: AvailabilityWindow,
    ): AppointmentBookingQuote
    /**
     * reserve, recover and each state-changing call below return a nullable booking, so callers
     * must handle a null result.
     */
    suspend fun reserve(quote: AppointmentBookingQuote, termsAccepted: Boolean): PaidAppointmentBooking?
    suspend fun recover(): PaidAppointmentBooking?
    suspend fun bookings(): PaidAppointmentList
    /**
     * Unlike recover, booking(id) returns a non-null booking.
     */
    suspend fun booking(id: String): PaidAppointmentBooking
    suspend fun accept(booking: PaidAppointmentBooking, termsAccepted: Boolean): PaidAppointmentBooking?
    suspend fun decline(booking: PaidAppointmentBooking, reason: String): PaidAppointmentBooking?
    suspend fun cancel(booking: PaidAppointmentBooking, reason: String): PaidAppointmentBooking?
    suspend fun reschedule(
        booking: PaidAppointmentBooking,
        window: AvailabilityWindow,
        reason: String,
    ): PaidAppointmentBooking?
    suspend fun decideReschedule(
        booking: PaidAppointmentBooking,
        proposal: AppointmentReschedule,
        accept: Boolean,
        termsAccepted: Boolean,
    ): PaidAppointmentBooking?
    suspend fun join(booking: PaidAppointmentBooking, newAttempt: Boolean = false): AppointmentMeetingJoin?
    fun pendingAttempt(): PendingAppointmentAction?
    fun pendingJoin(bookingId: String): PendingAppointmentJoin?
    fun erasePending(ownerId: String)
}

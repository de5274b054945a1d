/*
 * Starts included meeting media from a join result and stops it by booking.
 */
package com.melvito.android.domain

interface IncludedMeetingMedia {
    suspend fun joinIncluded(result: AppointmentMeetingJoin, camera: Boolean)
    suspend fun stopIncluded(bookingId: String)
}

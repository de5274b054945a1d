/*
 * Holds join open and close times as strings, plus an optional call id.
 */
package com.melvito.android.domain

data class AppointmentMeetingWindow(
    val joinOpensAt: String,
    val joinClosesAt: String,
    val callId: String?,
    val joinable: Boolean
)

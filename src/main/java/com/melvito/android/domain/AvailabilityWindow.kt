/*
 * Immutable value pairing start and end strings with a timezone string.
 */
package com.melvito.android.domain

data class AvailabilityWindow(
    val startsAt: String,
    val endsAt: String,
    val timezone: String,
)

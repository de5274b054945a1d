/*
 * Immutable value holding appointment settings; priceMinor is nullable, unlike other fields.
 */
package com.melvito.android.domain

data class AppointmentTerms(
    val enabled: Boolean,
    val mode: String,
    val durationMinutes: Int,
    val priceMinor: Long?,
    val currency: String,
)

/*
 * Pairs a list of AvailabilityWindow slots with one AppointmentTerms value.
 */
package com.melvito.android.domain

data class SharedSlots(
    val slots: List<AvailabilityWindow>,
    val terms: AppointmentTerms,
)

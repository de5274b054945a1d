/*
 * Records a proposed new availability window with its proposer, status, creation time and cancel
 * cutoff.
 */
package com.melvito.android.domain

data class AppointmentReschedule(val id: String, val proposedById: String, val window: AvailabilityWindow, val status: String, val createdAt: String, val cancelCutoffAt: String)

/*
 * Collects paid-appointment state in one immutable value: owner, catalogue, bookings,
 * introductions, the selection with its quote and slots, pending actions, and the loading, busy
 * and error fields.
 */
package com.melvito.android.ui

import com.melvito.android.domain.AppointmentBookingQuote
import com.melvito.android.domain.AppointmentIntroductionChoice
import com.melvito.android.domain.AppointmentProductCatalogue
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.PaidAppointmentBooking
import com.melvito.android.domain.PaidAppointmentList
import com.melvito.android.domain.PendingAppointmentAction
import com.melvito.android.domain.PendingAppointmentJoin

/**
 * Every property has a default, so the no-argument constructor gives an empty state with all flags
 * false. Changes are made with copy(). The three busy flags are separate, so reads, mutations and
 * joins can be marked at the same time.
 */
data class PaidAppointmentsUiState(
    val ownerId: String? = null,
    val catalogue: AppointmentProductCatalogue? = null,
    val bookings: PaidAppointmentList? = null,
    val introductions: List<AppointmentIntroductionChoice> = emptyList(),
    val selected: PaidAppointmentBooking? = null,
    val selectedId: String? = null,
    val quote: AppointmentBookingQuote? = null,
    val slots: List<AvailabilityWindow> = emptyList(),
    val slotsKey: String? = null,
    val pending: PendingAppointmentAction? = null,
    val pendingJoin: PendingAppointmentJoin? = null,
    val readLoading: Boolean = false,
    val mutationBusy: Boolean = false,
    val joinBusy: Boolean = false,
    val joinStatus: String? = null,
    val unavailable: Boolean = false,
    val error: String? = null,
    val errorResource: Int? = null
)

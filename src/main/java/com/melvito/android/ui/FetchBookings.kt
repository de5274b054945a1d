/*
 * Suspends to return the repository's booking list for this view model.
 */
package com.melvito.android.ui

import com.melvito.android.domain.PaidAppointmentList

internal suspend fun PaidAppointmentsViewModel.fetchBookings(): PaidAppointmentList = repository.bookings()

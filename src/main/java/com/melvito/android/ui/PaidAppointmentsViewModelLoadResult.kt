/*
 * Starts the catalogue, bookings and introductions fetches on the view model concurrently in the
 * calling scope, then waits for all three and returns them together as one triple.
 */
package com.melvito.android.ui

import com.melvito.android.domain.AppointmentIntroductionChoice
import com.melvito.android.domain.AppointmentProductCatalogue
import com.melvito.android.domain.PaidAppointmentList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

private suspend fun CoroutineScope.loadResult(model: PaidAppointmentsViewModel): Triple<AppointmentProductCatalogue?, PaidAppointmentList?, List<AppointmentIntroductionChoice>> {
    val catalogue = async { model.fetchCatalogue() }
    val bookings = async { model.fetchBookings() }
    val introductions = async { model.fetchIntroductions() }
    // The awaits run in turn, but the fetches already run side by side, and an exception from any
    // fetch is thrown at its await.
    return Triple(catalogue.await(), bookings.await(), introductions.await())
}

/*
 * Suspends to return the repository's product catalogue, which may be null.
 */
package com.melvito.android.ui

import com.melvito.android.domain.AppointmentProductCatalogue

internal suspend fun PaidAppointmentsViewModel.fetchCatalogue(): AppointmentProductCatalogue? = repository.catalogue()

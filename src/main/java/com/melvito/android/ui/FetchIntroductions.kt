/*
 * Suspends to return the repository's list of introduction choices.
 */
package com.melvito.android.ui

import com.melvito.android.domain.AppointmentIntroductionChoice

internal suspend fun PaidAppointmentsViewModel.fetchIntroductions(): List<AppointmentIntroductionChoice> = repository.introductions()

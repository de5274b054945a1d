/*
 * Suspends collecting member IDs, skipping consecutive duplicates, into an OwnerChangeCollector
 * bound to this view model.
 */
package com.melvito.android.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun PaidAppointmentsViewModel.collectOwnerChanges(memberIds: Flow<String?>) {
    memberIds.distinctUntilChanged().collect(OwnerChangeCollector(this))
}

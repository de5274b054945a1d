package com.melvito.android.ui

import kotlinx.coroutines.flow.update

internal suspend fun MemberViewModel.loadSlotsForQuery(
    introductionId: String,
    date: String,
    timezone: String,
    durationMinutes: Int,
) {
    val query = "$introductionId|$date|$timezone|$durationMinutes"
    // Clearing slots first keeps results for an older query from showing while this one loads.
    _state.update { it.copy(slotsQuery = query, sharedSlots = null) }
    val slots = scheduling.slots(introductionId, date, timezone, durationMinutes)
    // Only apply the result if no newer query has been started meanwhile.
    if (_state.value.slotsQuery == query) {
        _state.update { it.copy(sharedSlots = slots) }
    }
}

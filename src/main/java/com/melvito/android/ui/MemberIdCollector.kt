package com.melvito.android.ui

import kotlinx.coroutines.flow.FlowCollector

// FlowCollector implementation that extracts the member ID from the upstream emissions and forwards it to the downstream collector.
internal class MemberIdCollector(private val downstream: FlowCollector<String?>) : FlowCollector<UiState> {
    // Emits the member ID of the UI state to the downstream collector.
    override suspend fun emit(value: UiState) {
        // A missing member is forwarded as null rather than skipped, so downstream sees the
        // change.
        downstream.emit(value.member?.id)
    }
}

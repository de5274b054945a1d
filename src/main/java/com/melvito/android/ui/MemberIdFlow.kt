package com.melvito.android.ui

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Create a flow that emits only the member ID of the upstream UI state.
 * @param upstream The upstream flow of UI state.
 * @return A flow of member IDs.
 */
fun memberIdFlow(upstream: Flow<UiState>): Flow<String?> = object : Flow<String?> {
    // Collect the member ID from the upstream flow and forward it to the downstream collector.
    override suspend fun collect(collector: FlowCollector<String?>) {
        // Each collect starts a new upstream collection; repeated IDs pass through unfiltered.
        upstream.collect(MemberIdCollector(collector))
    }
}

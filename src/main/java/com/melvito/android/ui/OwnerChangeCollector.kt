/*
 * Resets the view model's state when the owner ID changes, cancelling its join, list and detail
 * jobs before replacing the state.
 */
package com.melvito.android.ui

import kotlinx.coroutines.flow.FlowCollector

internal class OwnerChangeCollector(private val viewModel: PaidAppointmentsViewModel) : FlowCollector<String?> {
    override suspend fun emit(value: String?) {
        // An equal ID, including null compared with null, leaves the state and jobs untouched.
        if (value != viewModel._state.value.ownerId) {
            viewModel.joinJob?.cancel()
            viewModel.listRead?.cancel()
            viewModel.detailRead?.cancel()
            viewModel._state.value = PaidAppointmentsUiState(ownerId = value)
        }
    }
}

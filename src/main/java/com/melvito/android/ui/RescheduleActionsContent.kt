/*
 * Renders accept and decline buttons for a pending reschedule proposal, both calling the same
 * model method with a true or false decision. Reading state.value inside invoke makes this content
 * recompose when UiState changes, so both buttons disable together while busy is true.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.melvito.android.R
import com.melvito.android.domain.MemberAppointment
import com.melvito.android.domain.RescheduleProposal

internal class RescheduleActionsContent(
    private val model: MemberViewModel,
    private val appointment: MemberAppointment,
    private val proposal: RescheduleProposal,
    private val state: State<UiState>
) {

    @Composable
    operator fun FlowRowScope.invoke() {
        // Passing true accepts the proposal, and both ids are needed to name the proposal and its
        // appointment.
        Button(
            onClick = { model.decideReschedule(appointment.id, proposal.id, true) },
            enabled = !state.value.busy
        ) { Text(stringResource(R.string.accept)) }
        OutlinedButton(
            onClick = { model.decideReschedule(appointment.id, proposal.id, false) },
            enabled = !state.value.busy
        ) { Text(stringResource(R.string.decline)) }
    }
}

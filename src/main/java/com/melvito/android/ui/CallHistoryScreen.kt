/*
 * Shows the member's past calls as a scrolling list built from the view model's shared state. On
 * entry the screen asks the model to load the history, and a refresh button repeats that load but
 * is disabled while the state is busy. Until the history is present only the header is shown. An
 * empty history shows a placeholder, and otherwise each call becomes a card that opens that call
 * through the model.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.MemberCall

@Composable
fun CallHistoryScreen(model: MemberViewModel) {
    val state by model.state.collectAsStateWithLifecycle()

    // The Unit key runs this load once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadCallHistory() }

    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            Text(text = stringResource(R.string.call_history), style = MaterialTheme.typography.headlineLarge)
            OutlinedButton(
                onClick = model::loadCallHistory,
                enabled = !state.busy,
            ) { callHistoryButtonLabel() }
        }

        // While callHistory is null, no placeholder or cards are added.
        state.callHistory?.let { calls ->
            if (calls.isEmpty()) {
                item { callHistoryEmptyLabel() }
            }
            // Keying by call id keeps each card's identity across reloads, and ids must be unique
            // because LazyColumn rejects duplicate keys.
            items(calls, key = { it.id }) { call ->
                Card(onClick = { model.calls.open(call.id) }, modifier = Modifier.fillMaxWidth()) {
                    callHistoryItem(call, state, model)
                }
            }
        }
    }
}

@Composable
private fun callHistoryButtonLabel() = Text(stringResource(R.string.refresh_records))

@Composable
private fun callHistoryEmptyLabel() = Text(stringResource(R.string.no_calls), color = warmGray)

/**
 * One past call: the other member's name from the loaded conversations (left out when the
 * conversation is not among them), its status and start time, and the credits it cost.
 */
@Composable
private fun callHistoryItem(call: MemberCall, state: UiState, model: MemberViewModel) {
    Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        state.conversations.firstOrNull { it.id == call.conversationId }?.profile?.name?.let {
            Text(it, style = MaterialTheme.typography.titleLarge)
        }
        // Underscores in the status become spaces, so "a_b" reads "a b".
        Text("${call.status.replace('_', ' ')} · ${commerceDate(call.createdAt)}", color = warmGray)
        // Credits appear only when positive, so 5 shows "5c" and 0 shows nothing.
        if (call.chargedCredits > 0) Text("${call.chargedCredits}c", style = MaterialTheme.typography.labelLarge)
        Text(stringResource(R.string.view_call_record), color = accent, style = MaterialTheme.typography.labelLarge)
    }
}

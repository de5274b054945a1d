package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.PaidAlbumRequest

@Composable
private fun albumApprovalContent(
    request: PaidAlbumRequest,
    busy: Boolean,
    accepted: MutableState<Boolean>,
) {
    // The height cap with scrolling keeps long terms from pushing the dialog buttons off screen.
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(request.requesterName, style = MaterialTheme.typography.titleLarge)
        AlbumTerms(request.product)
        // Consent is locked while busy so it cannot change under a pending approval.
        LabelledCheckbox(
            stringResource(R.string.album_approval_consent),
            accepted.value,
            !busy,
        ) { accepted.value = it }
    }
}

/**
 * Approve is enabled only once consent is ticked and no request is in flight, so a busy state
 * blocks repeat submissions.
 */
@Composable
private fun albumApprovalAction(
    approve: () -> Unit,
    busy: Boolean,
    accepted: MutableState<Boolean>,
) = TextButton(onClick = approve, enabled = accepted.value && !busy) {
    Text(stringResource(R.string.album_approval_action))
}

/**
 * title and body are string resource ids. Only confirm is disabled while busy; cancel stays
 * usable.
 */
@Composable
private fun AlbumDecisionDialog(
    title: Int,
    body: Int,
    busy: Boolean,
    dismiss: () -> Unit,
    confirm: () -> Unit,
) = AlertDialog(
    onDismissRequest = dismiss,
    confirmButton = { TextButton(onClick = confirm, enabled = !busy) { Text(stringResource(R.string.safety_confirm)) } },
    dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.safety_cancel)) } },
    title = { Text(stringResource(title)) },
    text = { Text(stringResource(body), modifier = Modifier.verticalScroll(rememberScrollState())) },
)

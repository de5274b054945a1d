package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.AlbumRequest

/**
 * One private album request in the photos list, named by the other member. A pending free request
 * to this member's album is approved or declined here; a paid request is marked and handled on the
 * album access screen.
 */
@Composable
fun AlbumRequestCard(request: AlbumRequest, state: UiState, model: MemberViewModel) {
    val mine = request.ownerId == state.member?.id
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // albumPeople holds only the names that could be loaded.
        Text(
            state.albumPeople[if (mine) request.requesterId else request.ownerId] ?: stringResource(R.string.album_person_unavailable),
            style = MaterialTheme.typography.titleLarge,
        )
        Text("${request.status.replace('_', ' ')} · ${commerceDate(request.createdAt)}", color = WarmGray)
        if (request.paidAgreementId != null) {
            Text(stringResource(R.string.album_paid_request_marker), color = Accent, style = MaterialTheme.typography.labelLarge)
            TextButton(onClick = { model.showAlbumManagement() }) { Text(stringResource(R.string.album_paid_management)) }
        } else if (mine && request.status == "pending") {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { model.decideAlbum(request.id, "approved") }, enabled = !state.busy) { Text(stringResource(R.string.approve)) }
                OutlinedButton(onClick = { model.decideAlbum(request.id, "declined") }, enabled = !state.busy) { Text(stringResource(R.string.decline)) }
            }
        }
        HorizontalDivider()
    }
}

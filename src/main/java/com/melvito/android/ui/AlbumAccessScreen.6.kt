package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest

@Composable
private fun AlbumRequestRecord(request: PaidAlbumRequest) {
    Text(stringResource(albumStatusLabel(request.status)), color = accent, style = MaterialTheme.typography.labelLarge)
    AlbumTerms(request.product)
    Text(stringResource(R.string.album_request_until, commerceDate(request.expiresAt)), color = warmGray, style = MaterialTheme.typography.bodySmall)
}

@Composable
fun AlbumGrantRecord(grant: PaidAlbumGrant) {
    Text(grant.product.name, style = MaterialTheme.typography.titleLarge)
    Text(stringResource(albumStatusLabel(grant.status)), color = accent)
    Text(stringResource(R.string.album_grant_window, commerceDate(grant.startsAt), commerceDate(grant.expiresAt)), color = warmGray)
    // Only the exact value "promotional" gets the promotional bucket label; every other value is
    // shown as the spending bucket.
    Text(stringResource(R.string.album_paid_credits, grant.costCredits, stringResource(if (grant.product.fundingBucket == "promotional") R.string.placement_promotional_bucket else R.string.placement_spending_bucket)))
    // While a refund is pending, the refund details are hidden and only the pending notice is
    // shown.
    if (grant.refundPending) Text(stringResource(R.string.album_refund_pending), color = accent) else CreditReturnDetails(grant.refund)
    // A missing reason shows nothing; underscores become spaces, so "user_request" displays as
    // "user request".
    grant.reason?.let { Text(stringResource(R.string.album_end_reason, it.replace('_', ' ')), color = warmGray) }
}

/**
 * Any status not listed here, including an unrecognised one, is labelled as active.
 */
private fun albumStatusLabel(status: String): Int = when (status) {
    "approved" -> R.string.album_status_approved
    "fulfilled" -> R.string.album_status_fulfilled
    "pending" -> R.string.album_status_pending
    "declined" -> R.string.album_status_declined
    "cancelled" -> R.string.album_status_cancelled
    "expired" -> R.string.album_status_expired
    "revoked" -> R.string.album_status_revoked
    else -> R.string.album_status_active
}

@Composable
fun AlbumApprovalDialog(request: PaidAlbumRequest, busy: Boolean, dismiss: () -> Unit, approve: () -> Unit) {
    // Consent resets whenever a different request or a new version of it is shown.
    var accepted by remember(request.id, request.version) { mutableStateOf(false) }
    // Declining runs the same dismiss callback as closing the dialog, and approve is enabled only
    // once the box is ticked.
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(R.string.approve_album)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.approve_album_intro))
                AlbumTerms(request.product)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Locked while busy so consent cannot be withdrawn after approval has been
                    // sent.
                    Checkbox(checked = accepted, onCheckedChange = { accepted = it }, enabled = !busy)
                    Text(stringResource(R.string.album_consent_checkbox))
                }
            }
        },
        confirmButton = { TextButton(enabled = !busy && accepted, onClick = approve) { Text(stringResource(R.string.action_approve)) } },
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.action_decline)) } },
    )
}

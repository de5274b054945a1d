package com.melvito.android.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.PaidAlbumGrant
import kotlinx.coroutines.delay

// Lays out the album access status for one owner and the buttons and dialogs that act on it.
@Composable
fun ProfileAlbumAccess(ownerId: String, state: UiState, model: MemberViewModel) {
    val status = state.albumStatuses[ownerId]
    val settings = status?.offer
    val request = status?.request
    // Keyed on offer and request so any change to either clears an earlier consent tick.
    var requestConsent by remember(settings, request) { mutableStateOf(false) }
    var cancel by remember { mutableStateOf<PaidAlbumGrant?>(null) }
    val access = status?.access
    // Re-keyed on access so a new access value starts from a fresh clock reading instead of a
    // stale one.
    var now by remember(access) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Refresh the clock once the access deadline has passed so the status is re-evaluated.
    LaunchedEffect(access) {
        // With no deadline the wait is negative, so the clock is refreshed at once. A deadline
        // 2000 ms after the current elapsed time delays 2000 ms, then refreshes.
        val wait = (status?.access?.deadlineElapsedMs ?: 0L) - SystemClock.elapsedRealtime()
        if (wait > 0) delay(wait)
        now = SystemClock.elapsedRealtime()
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(stringResource(R.string.private_album), style = MaterialTheme.typography.titleLarge)
        AlbumRecovery(state, model)
        // Order matters: owner is checked first, and a free mode without eligibility falls through
        // to the paid path below.
        when {
            status == null -> {
                if (state.albumsUnavailable) {
                    Text(stringResource(R.string.album_paid_unavailable), color = warmGray)
                }
                OutlinedButton(onClick = { model.requestAlbum(ownerId) }, enabled = !state.busy) {
                    Text(stringResource(R.string.album_request_access))
                }
            }
            status.access.mode == "owner" -> Text(stringResource(R.string.album_own_album), color = warmGray)
            status.access.mode == "free" && status.access.eligible -> Text(stringResource(R.string.album_free_access), color = accent)
            else -> {
                // now only advances when access changes or the deadline timer fires, so this is
                // re-evaluated at expiry.
                val active = status.access.permits(now)
                if (active) {
                    Text(
                        stringResource(R.string.album_access_until, commerceDate(requireNotNull(status.access.expiresAt))),
                        color = accent
                    )
                } else if (status.currentGrant?.status == "active") {
                    Text(
                        stringResource(
                            if (status.access.eligible) {
                                R.string.album_access_ended
                            } else {
                                R.string.album_access_locked
                            }
                        ),
                        color = warmGray
                    )
                }
                status.currentGrant?.let { grant ->
                    if (grant.refundPending) {
                        Text(stringResource(R.string.album_refund_pending), color = accent)
                    } else if (grant.status == "active") {
                        OutlinedButton(
                            onClick = { cancel = grant },
                            enabled = !state.busy && state.pendingAlbumAction == null
                        ) {
                            Text(stringResource(R.string.album_cancel_access))
                        }
                    }
                }
                // Request and checkout controls are hidden while access is active.
                if (!active) {
                    val current = status.request
                    if (current != null) AlbumRequestRecord(current)
                    when {
                        // An approved request without a grant still needs payment, so checkout
                        // resumes from a quote.
                        current?.status == "approved" && current.grantId == null -> {
                            OutlinedButton(
                                onClick = { model.quoteAlbum(current) },
                                enabled = !state.busy && state.pendingAlbumAction == null
                            ) {
                                Text(stringResource(R.string.album_continue_checkout))
                            }
                        }
                        // A new paid request is offered only with no request or one in a finished
                        // status; other statuses show just the record.
                        status.enabled && status.offer.enabled &&
                            status.offer.product?.active == true &&
                            (
                                current == null ||
                                    current.status in setOf("expired", "declined", "revoked", "fulfilled")
                            ) -> {
                            AlbumTerms(status.offer.product)
                            val consentLabel = stringResource(R.string.album_request_consent)
                            val accepted = requestConsent
                            LabelledCheckbox(
                                text = consentLabel,
                                checked = accepted,
                                enabled = !state.busy
                            ) {
                                requestConsent = it
                            }
                            // Disabled until consent is ticked, and the consent value is passed
                            // along with the request.
                            Button(
                                onClick = { model.requestPaidAlbum(status, requestConsent) },
                                enabled = !state.busy && requestConsent &&
                                    state.pendingAlbumAction == null
                            ) {
                                Text(stringResource(R.string.album_request_access))
                            }
                        }
                        // With the paid offer off, the plain request path is used instead.
                        !status.offer.enabled -> {
                            OutlinedButton(onClick = { model.requestAlbum(ownerId) }, enabled = !state.busy) {
                                Text(stringResource(R.string.album_request_access))
                            }
                        }
                    }
                }
            }
        }
    }
    // Holds the grant captured at click time; both dismiss and confirm clear it so the dialog
    // closes.
    cancel?.let { grant ->
        AlbumDecisionDialog(
            title = R.string.album_cancel_access,
            body = R.string.album_cancel_terms,
            busy = state.busy,
            dismiss = { cancel = null },
            confirm = {
                model.cancelAlbumGrant(grant)
                cancel = null
            }
        )
    }
    AlbumQuoteDialog(state, model)
}

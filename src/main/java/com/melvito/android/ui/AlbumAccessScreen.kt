/*
 * Builds the Compose screens for paid private-album access: the owner's list of offer, requests
 * and purchased access, a per-profile access block, and the dialogs they open. Each screen reads
 * UiState from MemberViewModel. Buttons either call a model method directly or set a locally
 * remembered MutableState that opens a confirmation dialog. Dialog handlers clear that state
 * before or after calling the model. Confirm buttons are gated on consent checkboxes, the busy
 * flag and, for most payment steps, on pendingAlbumAction being null. Both screens render the
 * purchase dialog whenever state.albumQuote is non-null.
 */
package com.melvito.android.ui

import android.os.SystemClock
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.AlbumManagement
import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.AlbumQuote
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest
import kotlinx.coroutines.delay

/**
 * Shows one product's terms: its name, a formatted line with credits, funding bucket, duration,
 * request validity and version, then three fixed notices in WarmGray. The owner offer cards,
 * request records, the approval dialog, the purchase dialog and the profile request form all reuse
 * it.
 */
@Composable
internal fun AlbumTerms(product: AlbumProduct) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(product.name, style = MaterialTheme.typography.titleLarge)
        // Any fundingBucket other than exactly "promotional", including an empty or unknown value,
        // is labelled as the spending bucket.
        Text(
            stringResource(
                R.string.album_product_terms,
                product.credits,
                stringResource(
                    if (product.fundingBucket == "promotional") R.string.placement_promotional_bucket
                    else R.string.placement_spending_bucket
                ),
                product.durationSeconds,
                product.requestValiditySeconds,
                product.version
            )
        )
        Text(stringResource(R.string.album_conditional_terms), color = WarmGray)
        Text(stringResource(R.string.album_refund_terms), color = WarmGray)
        Text(stringResource(R.string.album_no_earnings), color = WarmGray)
    }
}

/**
 * Renders nothing unless a pending album action exists. Otherwise it shows a card naming that
 * action's product, with a button that calls recoverAlbumAction and is disabled while busy. It
 * sits near the top of both the owner screen and the profile block.
 */
@Composable
internal fun AlbumRecovery(state: UiState, model: MemberViewModel) {
    val pendingAlbumAction = state.pendingAlbumAction ?: return
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(
                stringResource(R.string.album_recovery_title),
                style = MaterialTheme.typography.titleLarge
            )
            Text(stringResource(R.string.album_recovery_body))
            Text(pendingAlbumAction.product.name, color = WarmGray)
            Button(onClick = { model.recoverAlbumAction() }, enabled = !state.busy) {
                Text(stringResource(R.string.album_recovery_action))
            }
        }
    }
}

@Composable
fun AlbumAccessScreen(model: MemberViewModel) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least started, so the
    // screen stops following state updates in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the load runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadAlbumManagement() }
    val management = state.albums
    // Re-created whenever the settings object changes, so after each reload the selection snaps
    // back to the saved product's id, or null when settings have no product.
    val selectedProduct = remember(management?.settings) {
        mutableStateOf(management?.settings?.product?.id)
    }
    // Looked up in the full product list, inactive ones included. The enable button separately
    // requires the match to be active, and a null result leaves that button disabled.
    val selectedOffer = management?.products?.firstOrNull { it.id == selectedProduct.value }
    // Reset to false whenever settings or the selected offer change. For example, ticking consent
    // on offer A and then picking offer B clears it, so consent always refers to the offer
    // currently chosen.
    val ownerConsent = remember(management?.settings, selectedOffer) { mutableStateOf(false) }
    // The four dialog states use plain remember, not rememberSaveable, so an open dialog is not
    // restored when the composition is recreated. A non-null or true value is what shows each
    // dialog.
    val disableTerms = remember { mutableStateOf(false) }
    val requestReview = remember { mutableStateOf<PaidAlbumRequest?>(null) }
    val revokeRequest = remember { mutableStateOf<PaidAlbumRequest?>(null) }
    val cancelGrant = remember { mutableStateOf<PaidAlbumGrant?>(null) }
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        // All list content comes from the extension below. The dialogs are composed after the
        // LazyColumn, outside the list, so scrolling never removes them.
        albumListContent(
            management,
            model,
            state,
            disableTerms,
            selectedProduct,
            ownerConsent,
            selectedOffer,
            requestReview,
            revokeRequest,
            cancelGrant
        )
    }
    // The disable dialog needs management for the settings it resubmits, so it is suppressed while
    // management is null even if the flag is set.
    if (disableTerms.value && management != null) {
        AlbumDecisionDialog(R.string.album_disable_offer, R.string.album_disable_terms, state.busy, { disableTerms.value = false }) {
            AlbumOfferDisableClick(model, management, disableTerms)
        }
    }
    // Dismissing sets the state back to null, which removes the dialog on the next recomposition.
    // Confirming goes through the click helpers, which clear it the same way.
    requestReview.value?.let { request ->
        AlbumApprovalDialog(request, state.busy, { requestReview.value = null }) {
            PaidAlbumApproveClick(model, request, requestReview)
        }
    }
    revokeRequest.value?.let { request ->
        AlbumDecisionDialog(R.string.revoke_access, R.string.album_revoke_terms, state.busy, { revokeRequest.value = null }) {
            PaidAlbumRevokeClick(model, request, revokeRequest)
        }
    }
    cancelGrant.value?.let { grant ->
        AlbumDecisionDialog(R.string.album_cancel_access, R.string.album_cancel_terms, state.busy, { cancelGrant.value = null }) {
            PaidAlbumCancelClick(model, grant, cancelGrant)
        }
    }
    // Shown only when state.albumQuote is non-null. Otherwise it returns without drawing anything.
    AlbumQuoteDialog(state, model)
}

/**
 * The owner's list: heading, recovery, current offer, offer picker, requests and purchased access.
 * Its buttons run the small action classes, and its three sections key their items with the
 * shared key helpers.
 */
private fun LazyListScope.albumListContent(
    management: AlbumManagement?,
    model: MemberViewModel,
    state: UiState,
    disableTerms: MutableState<Boolean>,
    selectedProduct: MutableState<String?>,
    ownerConsent: MutableState<Boolean>,
    selectedOffer: AlbumProduct?,
    requestReview: MutableState<PaidAlbumRequest?>,
    revokeRequest: MutableState<PaidAlbumRequest?>,
    cancelGrant: MutableState<PaidAlbumGrant?>,
) {
    // Null when no member is loaded. Each request's ownerId is compared with this to decide
    // whether the viewer is the album owner for that request.
    val me = state.member?.id
    // The heading, notice, refresh button and recovery card are emitted before the null check, so
    // they appear even while management is still unloaded.
    item { SectionTitle(stringResource(R.string.album_owner)) }
    item { Text(stringResource(R.string.album_operational_notice)) }
    item { OutlinedButton(onClick = LoadAlbumManagementAction(model), enabled = !state.busy) { Text(stringResource(R.string.refresh)) } }
    item { AlbumRecovery(state, model) }
    // Without management the list ends after the header items. The unavailable text appears only
    // when state.albumsUnavailable is set, so a plain not-yet-loaded state shows no message.
    if (management == null) {
        if (state.albumsUnavailable) item { Text(stringResource(R.string.module_unavailable), color = accent) }
        return
    }
    item { SectionTitle(stringResource(R.string.current_offer)) }
    // The current offer is shown only when settings are enabled and carry a product. An enabled
    // setting with a null product shows nothing under the heading.
    if (management.settings.enabled) {
        management.settings.product?.let { product ->
            item {
                AlbumTerms(product)
                Text(stringResource(R.string.album_offer_enabled), color = accent)
                OutlinedButton(onClick = { disableTerms.value = true }, enabled = !state.busy) { Text(stringResource(R.string.album_offer_disable)) }
            }
        }
    }
    // This condition is the exact negation of the one below, so each pass shows either the
    // no-offer text or the offer picker, never both.
    if (!management.enabled || management.products.none { it.active }) {
        item { Text(stringResource(R.string.album_no_paid_offer), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    }
    if (management.enabled && management.products.any { it.active }) {
        val offers = management.products.filter { it.active }
        // Key prefixes keep items from different sections distinct within one LazyColumn. An offer
        // and a request both with id 7 become "offer-7" and "request-7".
        items(offers.size, AlbumAccessItemsKeyAt({ "offer-${(it as AlbumProduct).id}" }, offers), AlbumAccessNullContentType) { index ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                // rememberUpdatedState hands the item a State whose value always tracks the latest
                // UiState, so reads through State.value see current busy and pending flags.
                AlbumTermsColumnContent(offers[index], selectedProduct, rememberUpdatedState(state)).Content()
            }
        }
        item { AlbumOfferItemContent(model, management, selectedOffer, rememberUpdatedState(state), ownerConsent) }
    }
    item { SectionTitle(stringResource(R.string.requests)) }
    if (management.requests.isEmpty()) item { Text(stringResource(R.string.no_requests), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // Requests are listed in the order management supplies. When the list is empty, the only item
    // in this section is the no-requests text.
    items(management.requests.size, AlbumAccessItemsKeyAt({ "request-${(it as PaidAlbumRequest).id}" }, management.requests), AlbumAccessNullContentType) { index ->
        val request = management.requests[index]
        // Requests to this member's album are reviewed here; the member's own requests to other
        // albums continue to checkout.
        val owner = request.ownerId == me
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // A missing name falls back to showing the raw profile id.
                Text((if (owner) request.requesterName else request.ownerName).ifBlank { "#${if (owner) request.requesterId else request.ownerId}" }, fontWeight = FontWeight.SemiBold)
                AlbumRequestRecord(request)
                // Owner actions depend on status. A pending request can be reviewed or declined,
                // and an approved or fulfilled one can be revoked. Any other status, such as
                // declined, expired or revoked, shows the owner no button.
                if (owner && request.status == "pending") {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Review does not approve directly. It stores the request so
                        // AlbumApprovalDialog opens and demands explicit consent first.
                        Button(onClick = ReviewRequestAction(request, requestReview), enabled = !state.busy) { Text(stringResource(R.string.album_review_request)) }
                        // Decline acts at once through the model, with no confirmation dialog,
                        // unlike approve and revoke.
                        OutlinedButton(onClick = DeclineRequestAction(model, request), enabled = !state.busy) { Text(stringResource(R.string.decline)) }
                    }
                } else if (owner && request.status in setOf("approved", "fulfilled")) {
                    OutlinedButton(onClick = RevokeRequestAction(request, revokeRequest), enabled = !state.busy) { Text(stringResource(R.string.album_revoke_access)) }
                } else if (!owner) {
                    // An approved request without a grant still needs payment.
                    if (request.status == "approved" && request.grantId == null) {
                        // Also disabled while another album action is pending, so a second
                        // checkout cannot start before recovery finishes.
                        Button(onClick = QuoteAlbumAction(model, request), enabled = !state.busy && state.pendingAlbumAction == null) { Text(stringResource(R.string.album_continue_checkout)) }
                    }
                    TextButton(onClick = ViewOwnerProfileAction(model, request)) { Text(stringResource(R.string.album_view_owner)) }
                }
            }
        }
    }
    item { SectionTitle(stringResource(R.string.grants)) }
    item { Text(stringResource(R.string.album_history_privacy), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    if (management.history.isEmpty()) item { Text(stringResource(R.string.no_grants), color = MaterialTheme.colorScheme.onSurfaceVariant) }
    // Purchased access history uses the "grant-" key prefix. Each card shows the grant record, an
    // optional cancel button and a link to the owner's profile.
    items(management.history.size, AlbumAccessItemsKeyAt({ "grant-${(it as PaidAlbumGrant).id}" }, management.history), AlbumAccessNullContentType) { index ->
        val grant = management.history[index]
        ElevatedCard(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                AlbumGrantRecord(grant)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Only active access without a pending refund can be cancelled.
                    if (grant.status == "active" && !grant.refundPending) {
                        // Cancelling opens a confirmation dialog through cancelGrant rather than
                        // calling the model immediately.
                        Button(onClick = CancelGrantAction(grant, cancelGrant), enabled = !state.busy && state.pendingAlbumAction == null) { Text(stringResource(R.string.album_cancel_grant)) }
                    }
                    TextButton(onClick = ViewGrantOwnerProfileAction(model, grant)) { Text(stringResource(R.string.album_view_owner)) }
                }
            }
        }
    }
}

// Owner consent checkbox and the button that enables the selected album offer.
@Composable
private fun LazyItemScope.AlbumOfferItemContent(
    model: MemberViewModel,
    management: AlbumManagement,
    selectedOffer: AlbumProduct?,
    state: State<UiState>,
    ownerConsent: MutableState<Boolean>,
) {
    // The checkbox and button share one column. The button's four conditions mean it stays
    // disabled until consent is ticked, an active offer is selected, nothing is busy and no album
    // action is pending.
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LabelledCheckbox(
            label = stringResource(R.string.album_owner_consent),
            checked = ownerConsent.value,
            enabled = !state.value.busy,
            onCheckedChange = { ownerConsent.value = it },
        )
        Button(
            onClick = {
                AlbumOfferConfirmClick(model, management, selectedOffer, ownerConsent)
            },
            enabled = !state.value.busy &&
                ownerConsent.value &&
                selectedOffer?.active == true &&
                state.value.pendingAlbumAction == null,
        ) {
            Text(stringResource(R.string.album_offer_enable))
        }
    }
}

/**
 * Sends the last loaded settings with the chosen product and enabled = true. Because the button's
 * enabled check requires an active selectedOffer, it is non-null whenever this runs from that
 * button.
 */
private fun AlbumOfferConfirmClick(
    model: MemberViewModel,
    management: AlbumManagement,
    selectedOffer: AlbumProduct?,
    ownerConsent: MutableState<Boolean>,
) {
    // consent mirrors the consent checkbox; through the button above it is always true,
    // because the button is disabled otherwise.
    model.setAlbumOffer(
        management.settings,
        enabled = true,
        selectedProduct = selectedOffer,
        consent = ownerConsent.value,
    )
}

// Closes the disable confirmation and switches the offer off, keeping the current product.
private fun AlbumOfferDisableClick(
    model: MemberViewModel,
    management: AlbumManagement,
    disable: MutableState<Boolean>,
) {
    // The dialog flag is cleared before the model call, so the dialog closes even though the
    // request is still in flight.
    disable.value = false
    // Disabling always clears consent, whatever it was before.
    model.setAlbumOffer(
        management.settings,
        enabled = false,
        selectedProduct = management.settings.product,
        consent = false,
    )
}

private fun PaidAlbumApproveClick(
    model: MemberViewModel,
    request: PaidAlbumRequest,
    review: MutableState<PaidAlbumRequest?>,
) {
    // Clearing the review state first closes the approval dialog. The third argument is true for
    // approval here and false for revocation below.
    review.value = null
    model.reviewPaidAlbum(request, "approved", true)
}

private fun PaidAlbumRevokeClick(
    model: MemberViewModel,
    request: PaidAlbumRequest,
    revoke: MutableState<PaidAlbumRequest?>,
) {
    // Closes the revoke confirmation, then asks the model to record the request as "revoked".
    revoke.value = null
    model.reviewPaidAlbum(request, "revoked", false)
}

private fun PaidAlbumCancelClick(
    model: MemberViewModel,
    grant: PaidAlbumGrant,
    cancel: MutableState<PaidAlbumGrant?>,
) {
    // Closes the cancel confirmation before cancelling, matching the order used for approve and
    // revoke.
    cancel.value = null
    model.cancelPaidAlbum(grant)
}

// Lays out the album access status for one owner and the buttons and dialogs that act on it.
@Composable
fun ProfileAlbumAccess(ownerId: String, state: UiState, model: MemberViewModel) {
    // Status is null until a status for this owner is present in state.albumStatuses. That case
    // falls into the first when branch below.
    val status = state.albumStatuses[ownerId]
    val settings = status?.offer
    val request = status?.request
    // Request consent resets whenever the owner's offer or the member's request changes, so a
    // changed offer must be agreed to again.
    var requestConsent by remember(settings, request) { mutableStateOf(false) }
    var cancel by remember { mutableStateOf<PaidAlbumGrant?>(null) }
    val access = status?.access
    // Reset to the current time whenever the access object changes, so permits is evaluated
    // against a fresh clock after each reload.
    var now by remember(access) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // Refresh the clock once the access deadline has passed so the status is re-evaluated.
    LaunchedEffect(access) {
        // With no deadline the wait is negative, so there is no delay and now updates at once. For
        // a deadline of 10,000 ms and a clock of 4,000 ms, it waits 6,000 ms.
        val wait = (status?.access?.deadlineElapsedMs ?: 0L) - SystemClock.elapsedRealtime()
        if (wait > 0) delay(wait)
        // Writing now triggers recomposition, which re-runs permits(now) and can flip the display
        // from active to ended without a reload.
        now = SystemClock.elapsedRealtime()
    }
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text(stringResource(R.string.private_album), style = MaterialTheme.typography.titleLarge)
        AlbumRecovery(state, model)
        // Branches are checked in order: no status, the viewer's own album, free eligible access,
        // then the paid path. A free mode without eligibility falls through to the paid path.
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
                // Active paid access shows its expiry. requireNotNull throws if permits returns
                // true while expiresAt is null.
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
                // A pending refund replaces the cancel button, so a grant awaiting a refund cannot
                // be cancelled from here.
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
                // The request record and request options appear only while access is not active.
                if (!active) {
                    val current = status.request
                    if (current != null) AlbumRequestRecord(current)
                    when {
                        // The first matching branch wins. An approved request without a grant
                        // offers checkout before any new-request form is considered.
                        current?.status == "approved" && current.grantId == null -> {
                            OutlinedButton(
                                onClick = { model.quoteAlbum(current) },
                                enabled = !state.busy && state.pendingAlbumAction == null
                            ) {
                                Text(stringResource(R.string.album_continue_checkout))
                            }
                        }
                        // A new request needs the module enabled, the offer enabled, an active
                        // product, and either no request or one in a finished status. For example,
                        // a pending request under an enabled offer matches no branch, so only its
                        // record shows.
                        status.enabled && status.offer.enabled &&
                            status.offer.product?.active == true &&
                            (
                                current == null ||
                                    current.status in setOf("expired", "declined", "revoked", "fulfilled")
                            ) -> {
                            AlbumTerms(status.offer.product)
                            LabelledCheckbox(
                                label = stringResource(R.string.album_request_consent),
                                checked = requestConsent,
                                enabled = !state.busy
                            ) {
                                requestConsent = it
                            }
                            // The consent flag travels with the request. The button cannot be
                            // pressed until it is true.
                            Button(
                                onClick = { model.requestPaidAlbum(status, requestConsent) },
                                enabled = !state.busy && requestConsent &&
                                    state.pendingAlbumAction == null
                            ) {
                                Text(stringResource(R.string.album_request_access))
                            }
                        }
                        // When the owner's offer is off, the plain request button from the
                        // no-status case is offered instead.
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
    // Unlike the owner screen, this confirm handler calls the model before clearing cancel.
    // Dismiss only clears it.
    cancel?.let { grant ->
        AlbumDecisionDialog(
            title = R.string.album_cancel_access,
            body = R.string.album_cancel_terms,
            busy = state.busy,
            dismiss = { cancel = null },
            confirm = {
                model.cancelPaidAlbum(grant)
                cancel = null
            }
        )
    }
    // The same quote dialog as the owner screen, driven by state.albumQuote.
    AlbumQuoteDialog(state, model)
}

/**
 * Emits three elements without its own container, so they are laid out by the caller's Column and
 * inherit its spacing.
 */
@Composable
private fun AlbumRequestRecord(request: PaidAlbumRequest) {
    Text(stringResource(albumStatusLabel(request.status)), color = accent, style = MaterialTheme.typography.labelLarge)
    AlbumTerms(request.product)
    Text(stringResource(R.string.album_request_until, commerceDate(request.expiresAt)), color = warmGray, style = MaterialTheme.typography.bodySmall)
}

/**
 * Shows one grant's product, status, time window and cost with its funding bucket. A pending
 * refund shows a notice instead of CreditReturnDetails. A reason such as owner_revoked displays as
 * "owner revoked".
 */
@Composable
fun AlbumGrantRecord(grant: PaidAlbumGrant) {
    Text(grant.product.name, style = MaterialTheme.typography.titleLarge)
    Text(stringResource(albumStatusLabel(grant.status)), color = accent)
    Text(stringResource(R.string.album_grant_window, commerceDate(grant.startsAt), commerceDate(grant.expiresAt)), color = warmGray)
    Text(stringResource(R.string.album_paid_credits, grant.costCredits, stringResource(if (grant.product.fundingBucket == "promotional") R.string.placement_promotional_bucket else R.string.placement_spending_bucket)))
    if (grant.refundPending) Text(stringResource(R.string.album_refund_pending), color = accent) else CreditReturnDetails(grant.refund)
    grant.reason?.let { Text(stringResource(R.string.album_end_reason, it.replace('_', ' ')), color = warmGray) }
}

/**
 * Maps a status string to its label. Any status not listed, including "active", maps to the active
 * label.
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

/**
 * Approve is enabled only after the consent box is ticked and nothing is busy. Outside taps, back
 * and the decline-labelled button all run the same dismiss callback.
 */
@Composable
fun AlbumApprovalDialog(request: PaidAlbumRequest, busy: Boolean, dismiss: () -> Unit, approve: () -> Unit) {
    // Consent resets whenever a different request or a new version of it is shown.
    val accepted = remember(request.id, request.version) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(R.string.approve_album)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.approve_album_intro))
                albumApprovalContent(request, busy, accepted)
            }
        },
        confirmButton = { albumApprovalAction(approve, busy, accepted) },
        dismissButton = { TextButton(onClick = dismiss) { Text(stringResource(R.string.action_decline)) } },
    )
}

@Composable
private fun albumApprovalContent(
    request: PaidAlbumRequest,
    busy: Boolean,
    accepted: MutableState<Boolean>,
) {
    // Height is capped at 440 dp with vertical scrolling, so long terms scroll inside the dialog
    // and the buttons stay reachable.
    Column(
        modifier = Modifier
            .heightIn(max = 440.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(request.requesterName, style = MaterialTheme.typography.titleLarge)
        AlbumTerms(request.product)
        LabelledCheckbox(
            stringResource(R.string.album_approval_consent),
            accepted.value,
            !busy,
        ) { accepted.value = it }
    }
}

/**
 * Pressing approve runs the caller's callback, which in the owner screen clears the review state
 * and submits the approval.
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
 * Shared by the disable, revoke and cancel confirmations. Confirm is disabled while busy, but
 * cancel and outside-tap dismissal always work.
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

/**
 * The lambdas are remembered per model so the same instances survive recompositions. That keeps
 * the dismiss key of AlbumPurchaseDialog's close wrapper stable.
 */
@Composable
private fun AlbumQuoteDialog(state: UiState, model: MemberViewModel) {
    val quote = state.albumQuote ?: return
    AlbumPurchaseDialog(
        quote = quote,
        busy = state.busy,
        pending = state.pendingAlbumAction != null,
        dismiss = remember(model) { { model.dismissAlbumQuote() } },
        purchase = remember(model) { { saveExisting -> model.activateAlbum(saveExisting) } },
    )
}

@Composable
fun AlbumPurchaseDialog(
    quote: AlbumQuote,
    busy: Boolean,
    pending: Boolean,
    dismiss: () -> Unit,
    purchase: (Boolean) -> Unit,
) {
    // Keyed on quoteId, so a new quote starts with consent cleared.
    // Consent survives recreation, so the user need not tick it again after rotation.
    val consent = rememberSaveable(quote.quoteId) { mutableStateOf(false) }
    // Validity is computed once per quoteId at first composition, then flipped by the effect
    // below. For a deadline of 60,000 ms and a clock of 45,000 ms, it starts true and turns false
    // 15,000 ms later. An already passed deadline starts false.
    val valid = remember(quote.quoteId) {
        mutableStateOf(SystemClock.elapsedRealtime() < quote.deadlineElapsedMs)
    }
    // Marks the quote as no longer valid once its deadline has passed.
    LaunchedEffect(quote.quoteId) {
        delay((quote.deadlineElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        valid.value = false
    }
    // Back presses and outside taps are ignored while busy or pending, so the dialog cannot be
    // closed mid-purchase.
    val close = remember(busy, pending, dismiss) { { if (!busy && !pending) dismiss() } }
    AlertDialog(
        onDismissRequest = close,
        title = {
            Text(stringResource(R.string.album_purchase_title))
        },
        text = { PurchaseText(quote = quote, busy = busy, consent = consent, valid = valid) },
        confirmButton = { PurchaseConfirmButton(purchase = purchase, consent = consent, busy = busy, pending = pending, quote = quote, valid = valid) },
        dismissButton = { PurchaseDismissButton(dismiss = dismiss, busy = busy, pending = pending) },
    )
}

@Composable
private fun PurchaseText(quote: AlbumQuote, busy: Boolean, consent: MutableState<Boolean>, valid: State<Boolean>) {
    Column(
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        AlbumTerms(quote.product)
        Text(
            stringResource(
                R.string.album_quote_balance,
                quote.costCredits,
                quote.availableCredits
            ),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(
            stringResource(
                R.string.album_quote_until,
                commerceDate(quote.expiresAt)
            ),
            color = warmGray
        )
        LabelledCheckbox(
            label = stringResource(
                R.string.album_purchase_consent
            ),
            checked = consent.value,
            enabled = !busy,
            onCheckedChange = { consent.value = it }
        )
        if (!valid.value) {
            Text(
                stringResource(R.string.placement_quote_expired),
                color = accent
            )
        }
    }
}

@Composable
private fun PurchaseConfirmButton(
    purchase: (Boolean) -> Unit,
    consent: State<Boolean>,
    busy: Boolean,
    pending: Boolean,
    quote: AlbumQuote,
    valid: State<Boolean>,
) {
    // Purchase requires consent, a still-valid quote, no busy or pending action, and enough
    // credits. For example, a cost of 120 with 100 available leaves the button disabled.
    TextButton(
        onClick = { purchase(consent.value) },
        enabled = !busy &&
            consent.value &&
            valid.value &&
            !pending &&
            quote.availableCredits >= quote.costCredits
    ) {
        Text(stringResource(R.string.album_purchase_action, quote.costCredits))
    }
}

/**
 * Disabled under the same busy and pending conditions that make the dialog's close wrapper ignore
 * dismissal.
 */
@Composable
private fun PurchaseDismissButton(dismiss: () -> Unit, busy: Boolean, pending: Boolean) {
    TextButton(
        onClick = dismiss,
        enabled = !busy && !pending
    ) {
        Text(stringResource(R.string.album_purchase_cancel))
    }
}

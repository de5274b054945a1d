/*
 * Renders the member-services screens: a list of service offers and the member's own cases, a
 * dialog for requesting a new case, and a case detail view with replies and cancellation. Every
 * screen reads `MemberViewModel.state` and sends user actions back to the model, whose reloads
 * update that state and recompose the UI. While a screen is resumed, it polls the model on a fixed
 * interval. Two state flags gate every mutating control: `serviceMutationBusy` and
 * `pendingServiceAction`. While either is set, new requests, replies and cancellations stay
 * disabled, and `ServiceRecovery` offers a retry.
 */
package com.melvito.android.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.melvito.android.R
import com.melvito.android.domain.MemberServiceCase
import com.melvito.android.domain.ServiceOffer
import com.melvito.android.domain.ServiceTerms
import kotlinx.coroutines.delay

/**
 * Only the exact string "personal_matchmaking" gets the matchmaking label. Every other kind,
 * including unknown or misspelled ones, falls back to the support label.
 */
@StringRes private fun serviceKindLabel(kind: String): Int = if (kind == "personal_matchmaking") {
    R.string.service_matchmaking
} else {
    R.string.service_support
}

/**
 * Any status not listed here, including "open" itself or an unrecognised value, shows the open
 * label.
 */
@StringRes private fun serviceStatusLabel(status: String): Int = when (status) {
    "assigned" -> R.string.service_assigned
    "in_progress" -> R.string.service_in_progress
    "waiting_member" -> R.string.service_waiting_member
    "resolved" -> R.string.service_resolved
    "cancelled" -> R.string.service_cancelled
    else -> R.string.service_open
}

/**
 * The first line formats two arguments into one string resource: the number of cases allowed open
 * at once and the terms version.
 */
@Composable fun ServiceTermsText(terms: ServiceTerms) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.service_terms_limits, terms.maxOpenCases, terms.version))
        Text(stringResource(R.string.service_no_promises), color = warmGray)
        Text(stringResource(R.string.service_existing_after_expiry), color = warmGray)
    }
}

/**
 * Shows two lines: the priority tier and the eligibility reason. Any priority other than
 * "priority" reads as standard. Any reason not listed reads as "benefit required".
 */
@Composable private fun ServiceEligibility(offer: ServiceOffer) {
    Text(
        stringResource(
            if (offer.priority == "priority") {
                R.string.service_priority
            } else {
                R.string.service_standard
            },
        ),
        color = accent,
    )
    Text(
        stringResource(
            when (offer.reason) {
                "active_entitlement" -> R.string.service_benefit_available
                "standard_support" -> R.string.service_standard_available
                "profile_approval_required" -> R.string.service_profile_required
                "terms_unavailable" -> R.string.services_unavailable
                else -> R.string.service_benefit_required
            },
        ),
        color = warmGray,
    )
}

/**
 * Reloads the member's services now and every 30 s after, until the caller is cancelled.
 */
private suspend fun observeServices(model: MemberViewModel) {
    // `join()` waits until the load finishes before the delay starts. The 30 s therefore runs from
    // the end of each load, and loads never overlap. The loop ends only when cancellation reaches
    // `join()` or `delay`.
    while (true) {
        model.loadServices().join()
        delay(30_000)
    }
}

/**
 * Reloads one case now and every 15 s after, so staff replies appear while the case is open.
 */
private suspend fun observeServiceCase(model: MemberViewModel, id: String) {
    // As in `observeServices`, each load completes before the 15 s wait begins. The loop stops
    // only through coroutine cancellation.
    while (true) {
        model.loadServiceCase(id).join()
        delay(15_000)
    }
}

@Composable private fun ServiceRecovery(state: UiState, model: MemberViewModel) {
    // Renders nothing unless the model holds a pending service action. Both list and case screens
    // place this card near the top.
    val pending = state.pendingServiceAction ?: return
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.service_recovery_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.service_recovery_body))
            // The pending action may carry no offer. In that case the service kind line is left
            // out.
            pending.offer?.let { Text(stringResource(serviceKindLabel(it.kind)), color = warmGray) }
            Button(
                onClick = model::retryPendingServiceAction,
                enabled = !state.serviceMutationBusy,
            ) { Text(stringResource(R.string.service_try_again)) }
        }
    }
}

@Composable fun MemberServicesScreen(model: MemberViewModel, open: (String) -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    LaunchedEffect(lifecycle) {
        // `repeatOnLifecycle` starts polling each time the screen reaches RESUMED and cancels it
        // when the screen drops below. Polling stops in the background, and every resume triggers
        // an immediate reload.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { observeServices(model) }
    }
    // When this is non-null, the request dialog is shown for that offer. Setting it back to null
    // closes the dialog.
    var selectedOffer by remember { mutableStateOf<ServiceOffer?>(null) }
    val services = state.services
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            Text(stringResource(R.string.member_services), style = MaterialTheme.typography.headlineLarge)
        }
        item {
            // This manual reload is disabled while a load or a mutation is in progress, so taps
            // cannot start overlapping calls.
            OutlinedButton(
                onClick = model::loadServices,
                enabled = !state.serviceMutationBusy && !state.serviceLoading,
            ) { Text(stringResource(R.string.service_retry)) }
        }
        item { ServiceRecovery(state, model) }
        // With no services loaded, the list ends after the header, retry button and recovery card.
        // The "unavailable" text appears only when the model has flagged that state; otherwise
        // nothing more is shown.
        if (services == null) {
            if (state.servicesUnavailable) {
                item { Text(stringResource(R.string.services_unavailable), color = warmGray) }
            }
            return@LazyColumn
        }
        // LazyColumn keys must be unique, so each offer kind may appear only once in `offers`. A
        // duplicate kind would make Compose throw.
        items(services.offers, key = { "offer-${it.kind}" }) { offer ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(serviceKindLabel(offer.kind)), style = MaterialTheme.typography.titleLarge)
                    ServiceEligibility(offer)
                    ServiceTermsText(offer.terms)
                    // Counts this kind's cases that are not closed and compares the count with the
                    // terms limit. For example, with `maxOpenCases` = 1 and one open matchmaking
                    // case, 1 < 1 is false, so no new matchmaking request can be made. A limit of
                    // 0 never allows one.
                    val capacityAvailable = services.cases.count {
                        it.kind == offer.kind && !it.closed
                    } < offer.terms.maxOpenCases
                    // A disabled offer, a full quota or any pending action shows only a disabled
                    // button. `return@Column` then skips the request button below.
                    if (!offer.enabled || !capacityAvailable || state.pendingServiceAction != null) {
                        Button(
                            onClick = {},
                            enabled = false,
                        ) { Text(stringResource(R.string.service_open_existing)) }
                        return@Column
                    }
                    // Opening the dialog only records the offer. Nothing is sent until the
                    // dialog's submit.
                    Button(onClick = { selectedOffer = offer }, enabled = !state.serviceMutationBusy) {
                        Text(stringResource(R.string.service_request_access))
                    }
                }
            }
        }
        item {
            HorizontalDivider()
            Text(stringResource(R.string.my_service_cases), style = MaterialTheme.typography.titleLarge)
        }
        if (services.cases.isEmpty()) {
            item { Text(stringResource(R.string.no_service_cases), color = warmGray) }
        }
        // Case cards are keyed by case id, which must be unique in `cases`. Tapping a card passes
        // that id to `open`.
        items(services.cases, key = { "case-${it.id}" }) { item ->
            OutlinedCard(onClick = { open(item.id) }, modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(item.subject, style = MaterialTheme.typography.titleMedium)
                    Text(
                        "${stringResource(serviceKindLabel(item.kind))} · " +
                            stringResource(serviceStatusLabel(item.status)),
                        color = accent,
                    )
                }
            }
        }
    }
    // `reviewUpdated` replaces the shown offer with the freshly loaded one. Because
    // `ServiceCreateDialog` remembers consent keyed on the offer, this clears the checkbox.
    // `submit` forwards the original `offer` captured here to `createService`.
    selectedOffer?.let { offer ->
        ServiceRequestDialog(
            offer = offer,
            state = state,
            dismiss = { selectedOffer = null },
            reviewUpdated = { selectedOffer = it },
            submit = { subject, message, consent ->
                model.createService(offer, subject, message, consent)
            },
        )
    }
}

@Composable fun ServiceRequestDialog(
    offer: ServiceOffer,
    state: UiState,
    dismiss: () -> Unit,
    reviewUpdated: (ServiceOffer) -> Unit,
    submit: (String, String, Boolean) -> Unit,
) {
    val services = state.services
    // Without loaded services no new case may be opened.
    val capacity = services?.cases?.count { it.kind == offer.kind && !it.closed }
        ?.let { it < offer.terms.maxOpenCases } == true
    // `current` is the latest offer of the same kind from loaded state. It is null when services
    // are not loaded or the kind is no longer offered, and the dialog treats that as a review that
    // is no longer valid.
    ServiceCreateDialog(
        offer = offer,
        current = services?.offers?.firstOrNull { it.kind == offer.kind },
        busy = state.serviceMutationBusy,
        pending = state.pendingServiceAction != null,
        capacityAvailable = capacity,
        dismiss = dismiss,
        reviewUpdated = reviewUpdated,
        submit = submit,
    )
}

@Composable fun ServiceCreateDialog(
    offer: ServiceOffer,
    current: ServiceOffer?,
    busy: Boolean,
    pending: Boolean,
    capacityAvailable: Boolean,
    dismiss: () -> Unit,
    reviewUpdated: (ServiceOffer) -> Unit,
    submit: (String, String, Boolean) -> Unit,
) {
    // Keyed only on kind: subject and message survive when the offer object is swapped for an
    // updated one of the same kind, but reset when the kind changes.
    var subject by remember(offer.kind) { mutableStateOf("") }
    var message by remember(offer.kind) { mutableStateOf("") }
    // Consent has to be given again whenever the offer or its current terms change.
    var accepted by remember(offer, current) { mutableStateOf(false) }
    // Compares the offer the member is reviewing with the current one using `==`. For example, if
    // a reload brings new terms, `current` no longer equals `offer`. The checkbox and submit are
    // then disabled until the member taps "review updated", which makes `offer` equal `current`
    // again with consent cleared.
    val reviewStillValid = current == offer && offer.enabled && offer.terms.active
    // Outside taps and back presses are ignored while busy, so the dialog cannot close
    // mid-request. Submit needs all of the following: not busy, nothing pending, free capacity, a
    // still-valid review, consent, a trimmed subject of 2–150 characters and a trimmed message of
    // 10–5000. For example, a subject of " a " trims to length 1 and keeps submit disabled.
    AlertDialog(
        onDismissRequest = { if (!busy) dismiss() },
        title = { Text(stringResource(serviceKindLabel(offer.kind))) },
        text = {
            Column(
                Modifier
                    .heightIn(max = 470.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                ServiceEligibility(offer)
                ServiceTermsText(offer.terms)
                // Input beyond 150 characters is cut off as it is typed, which matches the upper
                // bound submit checks.
                OutlinedTextField(
                    value = subject,
                    onValueChange = { subject = it.take(150) },
                    label = { Text(stringResource(R.string.service_subject)) },
                    supportingText = { Text(stringResource(R.string.service_subject_help)) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy && !pending,
                )
                // Input is capped at 5000 characters. Submit also requires at least 10 characters
                // after trimming.
                OutlinedTextField(
                    value = message,
                    onValueChange = { message = it.take(5000) },
                    label = { Text(stringResource(R.string.service_message)) },
                    supportingText = { Text(stringResource(R.string.service_message_help)) },
                    modifier = Modifier.fillMaxWidth(),
                    minLines = 3,
                    enabled = !busy && !pending,
                )
                // Consent can only be toggled while the review is valid. Outdated terms therefore
                // cannot be accepted.
                LabelledCheckbox(
                    stringResource(R.string.service_accept_terms),
                    accepted,
                    !busy && !pending && reviewStillValid,
                ) { accepted = it }
                // When capacity is full, the member is told to continue in an existing case.
                // Submit stays disabled in this state.
                if (!capacityAvailable) {
                    Text(stringResource(R.string.service_continue_existing), color = accent)
                }
                // When `current` is null, only the warning is shown. Without an updated offer to
                // switch to, there is no review button.
                if (!reviewStillValid) {
                    Text(stringResource(R.string.service_terms_changed), color = accent)
                    current?.let { review ->
                        OutlinedButton(
                            onClick = { reviewUpdated(review) },
                            enabled = !busy && !pending,
                        ) { Text(stringResource(R.string.service_review_updated)) }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { submit(subject, message, accepted) },
                enabled = !busy && !pending && capacityAvailable && reviewStillValid && accepted &&
                    subject.trim().length in 2..150 && message.trim().length in 10..5000,
            ) { Text(stringResource(R.string.service_submit)) }
        },
        dismissButton = { TextButton(dismiss, enabled = !busy) { Text(stringResource(R.string.cancel)) } },
    )
}

/**
 * Shows one case by id: its facts, terms, outcome, public message thread, and reply and cancel
 * controls. `introductions` is invoked only when the case has linked introductions.
 */
@Composable fun MemberServiceCaseScreen(
    id: String,
    model: MemberViewModel,
    introductions: () -> Unit,
) {
    val state by model.state.collectAsStateWithLifecycle()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Enter and leave calls are paired per id. When `id` changes, the old effect is disposed
    // first, so `leaveServiceCase` runs for the old id before `enterServiceCase` runs for the new
    // one.
    DisposableEffect(id) {
        model.enterServiceCase(id)
        onDispose { model.leaveServiceCase(id) }
    }
    // Keyed on `id` as well as lifecycle, so switching cases restarts polling for the new id.
    // Polling stops whenever the screen is not resumed.
    LaunchedEffect(id, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            observeServiceCase(model, id)
        }
    }
    // Keyed on `id`, so an open cancel confirmation does not carry over to another case.
    var cancelDialog by remember(id) { mutableStateOf(false) }
    // A detail loaded for a different case is treated as missing. This keeps the previous case's
    // content from showing under a new id.
    val detail = state.serviceDetail?.takeIf { it.case.id == id }
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        item {
            Text(stringResource(R.string.service_case), style = MaterialTheme.typography.headlineLarge)
            OutlinedButton(
                onClick = { model.loadServiceCase(id) },
                enabled = !state.serviceMutationBusy && !state.serviceLoading,
            ) { Text(stringResource(R.string.service_retry)) }
        }
        item { ServiceRecovery(state, model) }
        // With no matching detail, the screen shows "loading" only while a load is running, and
        // "unavailable" otherwise. It then stops before the case content.
        if (detail == null) {
            item {
                Text(
                    stringResource(
                        if (state.serviceLoading) R.string.loading else R.string.service_case_unavailable,
                    ),
                    color = warmGray,
                )
            }
            return@LazyColumn
        }
        val serviceCase = detail.case
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(serviceCase.subject, style = MaterialTheme.typography.titleLarge)
                Text(
                    "${stringResource(serviceKindLabel(serviceCase.kind))} · " +
                        stringResource(serviceStatusLabel(serviceCase.status)),
                    color = accent,
                )
                ServiceCaseFacts(serviceCase)
                ServiceTermsText(serviceCase.terms)
                // Known outcomes get their own text. Any other non-null outcome string shows the
                // generic information text.
                serviceCase.outcome?.let {
                    Text(
                        stringResource(
                            when (it) {
                                "introduction_proposed" -> R.string.service_outcome_introduction
                                "no_suitable_match" -> R.string.service_outcome_no_match
                                "member_cancelled" -> R.string.service_outcome_cancelled
                                else -> R.string.service_outcome_information
                            },
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                if (serviceCase.introductionIds.isNotEmpty()) {
                    OutlinedButton(introductions) { Text(stringResource(R.string.service_related_introductions)) }
                }
                HorizontalDivider()
                Text(stringResource(R.string.service_public_replies), style = MaterialTheme.typography.titleLarge)
            }
        }
        // Messages are keyed by their id, which must be unique within the thread.
        items(detail.messages, key = { it.id }) { entry ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Only the author value "member" is shown as the member themself. Every other
                    // author gets the communication label.
                    Text(stringResource(if (entry.author == "member") R.string.you else R.string.communication), fontWeight = FontWeight.Bold)
                    Text(entry.text)
                    Text(entry.createdAt, color = warmGray, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
        item {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Closed cases get no reply field, send button or cancel action.
                if (serviceCase.closed) {
                    Text(stringResource(R.string.service_closed), color = warmGray)
                } else {
                    // Shared by the reply field and both buttons: all three lock while a mutation
                    // runs or an action awaits recovery.
                    val canReply = !state.serviceMutationBusy && state.pendingServiceAction == null
                    OutlinedTextField(
                        value = state.serviceReply,
                        onValueChange = model::updateServiceReply,
                        modifier = Modifier.fillMaxWidth(),
                        enabled = canReply,
                        minLines = 3,
                        label = { Text(stringResource(R.string.service_public_reply)) },
                        supportingText = { Text(stringResource(R.string.service_reply_help)) },
                    )
                    // Whitespace-only replies cannot be sent, because the trimmed length must be
                    // 1–5000.
                    Button(
                        onClick = model::sendServiceReply,
                        enabled = canReply && state.serviceReply.trim().length in 1..5000,
                    ) { Text(stringResource(R.string.service_send_reply)) }
                    TextButton(
                        onClick = { cancelDialog = true },
                        enabled = canReply,
                    ) { Text(stringResource(R.string.service_cancel_case_action)) }
                }
            }
        }
    }
    // The dialog also requires a loaded detail. If the detail disappears, the dialog hides but
    // `cancelDialog` stays true, so it returns when the detail does.
    if (cancelDialog && detail != null) {
        AlertDialog(
            onDismissRequest = { cancelDialog = false },
            title = { Text(stringResource(R.string.service_cancel_case)) },
            text = { Text(stringResource(R.string.service_cancel_body)) },
            confirmButton = {
                TextButton(
                    onClick = { cancelDialog = false; model.cancelService(detail.case) },
                    enabled = !state.serviceMutationBusy,
                ) { Text(stringResource(R.string.service_confirm_cancel)) }
            },
            dismissButton = { TextButton({ cancelDialog = false }) { Text(stringResource(R.string.cancel)) } },
        )
    }
}

/**
 * Shows the assignee (or "awaiting assignment"), the priority at creation beside the current
 * effective priority, and a note for an expired or revoked benefit. Any other `benefitState` adds
 * no note.
 */
@Composable fun ServiceCaseFacts(case: MemberServiceCase) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(
            case.assignedStaffDisplayName?.let { stringResource(R.string.service_assigned_to, it) }
                ?: stringResource(R.string.service_awaiting_assignment),
            color = warmGray,
        )
        // Priority strings other than "priority" read as standard here, as in
        // `ServiceEligibility`.
        Text(
            stringResource(
                R.string.service_original_priority,
                stringResource(
                    if (case.priority == "priority") R.string.service_priority
                    else R.string.service_standard,
                ),
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        Text(
            stringResource(
                R.string.service_current_priority,
                stringResource(
                    if (case.effectivePriority == "priority") R.string.service_priority
                    else R.string.service_standard,
                ),
            ),
            style = MaterialTheme.typography.bodyMedium,
        )
        if (case.benefitState == "expired") {
            Text(stringResource(R.string.service_expired_existing), color = warmGray)
        }
        if (case.benefitState == "revoked") {
            Text(stringResource(R.string.service_revoked_existing), color = accent)
        }
    }
}

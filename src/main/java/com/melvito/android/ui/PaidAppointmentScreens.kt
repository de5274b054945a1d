package com.melvito.android.ui

import android.app.DatePickerDialog
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.AppointmentBookingQuote
import com.melvito.android.domain.AppointmentIntroductionChoice
import com.melvito.android.domain.AppointmentServiceProduct
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.PaidAppointmentBooking
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** Labels of the booking states. */
private val bookingStates = mapOf(
    "awaiting_acceptance" to R.string.paid_appointment_awaiting,
    "confirmed" to R.string.paid_appointment_confirmed,
    "in_progress" to R.string.paid_appointment_in_progress,
    "completed" to R.string.paid_appointment_completed,
    "declined" to R.string.paid_appointment_declined,
    "cancelled" to R.string.paid_appointment_cancelled,
    "expired" to R.string.paid_appointment_expired,
    "no_show" to R.string.paid_appointment_no_show,
    "failed" to R.string.paid_appointment_failed,
)

/** Labels of the attendance outcomes. */
private val attendanceOutcomes = mapOf(
    "completed" to R.string.paid_appointment_confirmed_together,
    "service_incomplete" to R.string.paid_appointment_incomplete,
    "both_no_show" to R.string.paid_appointment_both_absent,
    "payer_no_show" to R.string.paid_appointment_payer_absent,
    "other_no_show" to R.string.paid_appointment_other_absent,
    "provider_failed" to R.string.paid_appointment_provider_failed,
)

/** Labels of the reschedule proposal states. */
private val proposalStates = mapOf(
    "pending" to R.string.paid_appointment_proposal_pending,
    "accepted" to R.string.paid_appointment_proposal_accepted,
    "declined" to R.string.paid_appointment_proposal_declined,
    "superseded" to R.string.paid_appointment_proposal_superseded,
)

/** Labels of the join progress the view model reports. */
private val joinStates = mapOf(
    "provisioning" to R.string.paid_appointment_provisioning,
    "joined" to R.string.paid_appointment_joined,
    "terminal" to R.string.paid_appointment_previous_ended,
    "pending_retry" to R.string.paid_appointment_join_unavailable,
)

@Composable
private fun Fact(label: Int, value: String) = Text("${stringResource(label)}: $value")

/** The view model's error: its own resource, else the server's message. */
@Composable
private fun PaidError(state: PaidAppointmentsUiState) {
    (state.errorResource?.let { stringResource(it) } ?: state.error)?.let { Text(it, color = accent) }
}

/** The unfinished action of this member, replayed on request. */
@Composable
private fun PaidRecovery(state: PaidAppointmentsUiState, paid: PaidAppointmentsViewModel) {
    if (state.pending == null) return
    Panel {
        SectionTitle(stringResource(R.string.paid_appointment_recovery_title))
        Text(stringResource(R.string.paid_appointment_recovery_body))
        Button({ paid.recover() }, enabled = !state.mutationBusy) { Text(stringResource(R.string.paid_appointment_recover)) }
    }
}

/** The terms of a service: price, length, confirmation, cut-off, attendance and refunds. */
@Composable
private fun ProductTerms(product: AppointmentServiceProduct) {
    Text(product.name, style = MaterialTheme.typography.titleLarge)
    Fact(R.string.paid_appointment_cost, product.credits.toString())
    Text(stringResource(R.string.duration_minutes, product.durationMinutes))
    Text(stringResource(R.string.paid_appointment_included_call), color = warmGray)
    Text(stringResource(R.string.paid_appointment_confirmation_terms), color = warmGray)
    Text(stringResource(R.string.paid_appointment_cutoff_terms), color = warmGray)
    Text(stringResource(R.string.paid_appointment_attendance_terms), color = warmGray)
    Text(stringResource(R.string.paid_appointment_refund_terms), style = MaterialTheme.typography.labelLarge)
    val refunds = product.refunds
    listOf(
        R.string.paid_appointment_refund_before to refunds.beforeCutoffBps,
        R.string.paid_appointment_refund_other_cancel to refunds.otherCancelBps,
        R.string.paid_appointment_refund_other_absent to refunds.otherNoShowBps,
        R.string.paid_appointment_refund_both_absent to refunds.bothNoShowBps,
        R.string.paid_appointment_refund_provider to refunds.providerFailureBps,
        R.string.paid_appointment_refund_incomplete to refunds.incompleteServiceBps,
    ).filter { it.second > 0 }.forEach { (label, bps) -> Text("${stringResource(label)} ${bps / 100}%", color = warmGray) }
    if (refunds.payerLateCancelBps == 0) Text(stringResource(R.string.paid_appointment_refund_late), color = warmGray)
    if (refunds.payerNoShowBps == 0) Text(stringResource(R.string.paid_appointment_refund_payer_absent), color = warmGray)
    Text(stringResource(R.string.paid_appointment_credit_return_terms), color = warmGray)
}

/**
 * A date and time zone for [introduction] and [product], the times they offer, and the one
 * chosen. Any change of the query drops the loaded times and the choice.
 */
@Composable
private fun SlotPicker(
    state: PaidAppointmentsUiState,
    paid: PaidAppointmentsViewModel,
    introduction: AppointmentIntroductionChoice,
    product: AppointmentServiceProduct,
    chosen: AvailabilityWindow?,
    choose: (AvailabilityWindow?) -> Unit,
) {
    val context = LocalContext.current
    var date by rememberSaveable { mutableStateOf(LocalDate.now().plusDays(1).toString()) }
    var timezone by rememberSaveable { mutableStateOf(ZoneId.systemDefault().id) }
    LaunchedEffect(introduction.id, product.id, date, timezone) {
        choose(null)
        paid.clearSlots()
    }
    OutlinedButton({
        val current = LocalDate.parse(date)
        DatePickerDialog(context, { _, y, m, d -> date = LocalDate.of(y, m + 1, d).toString() }, current.year, current.monthValue - 1, current.dayOfMonth).show()
    }) { Text(date) }
    val zoneValid = runCatching { ZoneId.of(timezone) }.isSuccess
    OutlinedTextField(
        timezone, { timezone = it }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.timezone)) },
        singleLine = true, isError = !zoneValid,
    )
    OutlinedButton({ paid.loadSlots(introduction, date, timezone, product) }, enabled = !state.readLoading && zoneValid) {
        Text(stringResource(R.string.paid_appointment_find_times))
    }
    if (state.slotsKey != null && state.slots.isEmpty() && !state.readLoading) Text(stringResource(R.string.paid_appointment_no_times), color = warmGray)
    state.slots.forEach { slot ->
        FilterChip(selected = chosen == slot, onClick = { choose(slot) }, label = { Text(displayWindow(slot)) })
    }
}

/** The held credits of a quote and the consent that reserves it. */
@Composable
private fun QuotePanel(quote: AppointmentBookingQuote, state: PaidAppointmentsUiState, paid: PaidAppointmentsViewModel) {
    var consent by rememberSaveable(quote.quoteId) { mutableStateOf(false) }
    val affordable = quote.availableCredits >= quote.maximumHoldCredits
    Panel {
        SectionTitle(stringResource(R.string.paid_appointment_hold))
        Text(displayWindow(quote.window))
        Fact(R.string.paid_appointment_cost, quote.maximumHoldCredits.toString())
        Fact(R.string.spending_credits, quote.availableCredits.toString())
        Text(stringResource(R.string.paid_appointment_held), color = warmGray)
        if (!affordable) Text(stringResource(R.string.call_insufficient_credits), color = accent)
        if (!Instant.parse(quote.expiresAt).isAfter(Instant.now())) Text(stringResource(R.string.paid_appointment_quote_expired), color = accent)
        LabelledCheckbox(stringResource(R.string.paid_appointment_hold_consent), consent, !state.mutationBusy) { consent = it }
        Button({ paid.reserve(quote, consent) }, enabled = consent && affordable && !state.mutationBusy) {
            Text(stringResource(R.string.paid_appointment_reserve))
        }
    }
}

/** Book a new appointment: an introduction, a service, a time, its quote, then the reservation. */
@Composable
private fun NewBooking(state: PaidAppointmentsUiState, paid: PaidAppointmentsViewModel) {
    val products = state.catalogue?.takeIf { it.enabled }?.items.orEmpty().filter { it.active }
    if (products.isEmpty() || state.introductions.isEmpty()) {
        Text(stringResource(R.string.paid_appointments_no_offers), color = warmGray)
        return
    }
    var introductionId by rememberSaveable { mutableStateOf<String?>(null) }
    var productId by rememberSaveable { mutableStateOf<String?>(null) }
    var slot by remember { mutableStateOf<AvailabilityWindow?>(null) }
    Text(stringResource(R.string.introduction), style = MaterialTheme.typography.labelLarge)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        state.introductions.forEach {
            FilterChip(selected = introductionId == it.id, onClick = { introductionId = it.id }, label = { Text(it.name) })
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        products.forEach {
            FilterChip(selected = productId == it.id, onClick = { productId = it.id }, label = { Text(it.name) })
        }
    }
    val introduction = state.introductions.firstOrNull { it.id == introductionId } ?: return
    val product = products.firstOrNull { it.id == productId } ?: return
    if (!introduction.acceptedByMe || !introduction.acceptedByOther) {
        Text(stringResource(R.string.paid_appointment_intro_required), color = accent)
        return
    }
    Panel { ProductTerms(product) }
    SlotPicker(state, paid, introduction, product, slot) { slot = it }
    slot?.let { chosen ->
        Button({ paid.quote(introduction, product, chosen) }, enabled = !state.mutationBusy) { Text(stringResource(R.string.paid_appointment_review_quote)) }
    }
    state.quote?.let { QuotePanel(it, state, paid) }
}

/** The member's bookings, an unfinished action to recover, and booking a new appointment. */
@Composable
fun PaidAppointmentsScreen(paid: PaidAppointmentsViewModel, navigate: (String) -> Unit) {
    val state by paid.state.collectAsStateWithLifecycle()
    LaunchedEffect(paid) { paid.loadList() }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.paid_appointments), style = MaterialTheme.typography.headlineMedium)
        Text(stringResource(R.string.paid_appointments_body), color = warmGray)
        PaidError(state)
        PaidRecovery(state, paid)
        if (state.unavailable || state.bookings?.enabled == false) {
            Text(stringResource(R.string.paid_appointments_unavailable), color = warmGray)
            return@Column
        }
        SectionTitle(stringResource(R.string.paid_appointment_history))
        val bookings = state.bookings
        when {
            bookings == null -> if (state.readLoading) SkeletonPanel()
            bookings.items.isEmpty() -> Text(stringResource(R.string.paid_appointments_none), color = warmGray)
            else -> bookings.items.forEach { booking ->
                Column(Modifier.fillMaxWidth().clickable { navigate("paid-appointment/${booking.id}") }) {
                    Panel {
                        state.introductions.firstOrNull { it.id == booking.introductionId }?.let {
                            Fact(R.string.paid_appointment_with, it.name)
                        }
                        Text(displayWindow(booking.window))
                        Text(booking.product.name, color = warmGray)
                        Text(stringResource(bookingStates[booking.state] ?: R.string.paid_appointment_awaiting), color = accent)
                    }
                }
            }
        }
        SectionTitle(stringResource(R.string.paid_appointment_choose_time))
        NewBooking(state, paid)
    }
}

/**
 * One booking: its terms and state, and what this member may do with it now: accept or decline,
 * cancel, propose or decide another time, join its included meeting, recover an unfinished action.
 */
@Composable
fun PaidAppointmentScreen(id: String, paid: PaidAppointmentsViewModel, model: MemberViewModel, snackbar: SnackbarHostState) {
    val state by paid.state.collectAsStateWithLifecycle()
    val call by model.calls.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val ask = rememberMediaPermissions { snackbar.showSnackbar(context.getString(R.string.paid_appointment_permissions)) }
    DisposableEffect(paid, id) {
        paid.enterBooking(id)
        paid.loadBooking(id)
        if (paid.state.value.bookings == null) paid.loadList()
        onDispose { paid.leaveBooking(id) }
    }
    var reasonFor by remember { mutableStateOf<String?>(null) }
    val booking = state.selected?.takeIf { it.id == id }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(stringResource(R.string.paid_appointment_view), style = MaterialTheme.typography.headlineMedium)
        PaidError(state)
        PaidRecovery(state, paid)
        if (booking == null) {
            if (state.readLoading) SkeletonPanel() else if (state.unavailable) Text(stringResource(R.string.paid_appointment_unavailable), color = warmGray)
            return@Column
        }
        val me = state.ownerId
        val introduction = state.introductions.firstOrNull { it.id == booking.introductionId }
        introduction?.let { Fact(R.string.paid_appointment_with, it.name) }
        Text(displayWindow(booking.window))
        Text(stringResource(bookingStates[booking.state] ?: R.string.paid_appointment_awaiting), color = accent, style = MaterialTheme.typography.titleLarge)
        Panel { ProductTerms(booking.product) }
        BookingFinance(booking, me)
        if (booking.state == "awaiting_acceptance") {
            Fact(R.string.paid_appointment_confirmation_deadline, commerceDate(booking.confirmationExpiresAt))
            if (booking.otherId == me) {
                var consent by rememberSaveable(booking.version) { mutableStateOf(false) }
                LabelledCheckbox(stringResource(R.string.paid_appointment_accept_terms), consent, !state.mutationBusy) { consent = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ paid.accept(booking, consent) }, enabled = consent && !state.mutationBusy) { Text(stringResource(R.string.paid_appointment_accept)) }
                    OutlinedButton({ reasonFor = "decline" }, enabled = !state.mutationBusy) { Text(stringResource(R.string.paid_appointment_decline)) }
                }
            } else {
                Text(stringResource(R.string.waiting_partner_confirmation), color = warmGray)
            }
        }
        Proposals(booking, me, state, paid)
        if (booking.state == "confirmed" && booking.meeting.callId == null) {
            introduction?.let { Reschedule(booking, it, state, paid) }
        } else if (booking.state in setOf("confirmed", "in_progress")) {
            Text(stringResource(R.string.paid_appointment_reschedule_locked), color = warmGray)
        }
        if (booking.state in setOf("confirmed", "in_progress")) {
            var camera by rememberSaveable { mutableStateOf(false) }
            SectionTitle(stringResource(R.string.paid_appointment_included_meeting))
            Text(stringResource(R.string.paid_appointment_camera_disclosure), color = warmGray)
            LabelledCheckbox(stringResource(R.string.paid_appointment_camera_choice), camera, !state.joinBusy) { camera = it }
            state.joinStatus?.let { status -> joinStates[status]?.let { Text(stringResource(it), color = warmGray) } }
            val pendingJoin = state.pendingJoin
            if (booking.meeting.joinable || pendingJoin != null) {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ ask(camera) { paid.join(booking, camera) } }, enabled = !state.joinBusy) {
                        Text(stringResource(if (state.joinStatus == "pending_retry") R.string.paid_appointment_join_retry else R.string.paid_appointment_join))
                    }
                    if (pendingJoin?.terminalConfirmed == true) {
                        OutlinedButton({ ask(camera) { paid.join(booking, camera, newAttempt = true) } }, enabled = !state.joinBusy) {
                            Text(stringResource(R.string.paid_appointment_new_attempt))
                        }
                    }
                    if (state.joinBusy) TextButton({ paid.cancelJoinIntent() }) { Text(stringResource(R.string.cancel)) }
                }
                if (pendingJoin?.terminalConfirmed == true) Text(stringResource(R.string.paid_appointment_new_attempt_terms), color = warmGray)
            } else {
                Text(stringResource(R.string.paid_appointment_join_window), color = warmGray)
                Fact(R.string.starts_at, commerceDate(booking.meeting.joinOpensAt))
            }
            val current = call.call
            if (current != null && current.appointment?.bookingId == booking.id && current.active && !call.deviceEnded) {
                TextButton({ model.calls.open(current.id) }) { Text(stringResource(R.string.paid_appointment_continue_join)) }
            }
        }
        if (!booking.terminal) {
            Fact(R.string.paid_appointment_cutoff, commerceDate(booking.cancelCutoffAt))
            Text(stringResource(R.string.paid_appointment_cancel_terms), color = warmGray)
            OutlinedButton({ reasonFor = "cancel" }, enabled = !state.mutationBusy) { Text(stringResource(R.string.paid_appointment_cancel)) }
        }
    }
    val action = reasonFor
    val shown = booking
    if (action != null && shown != null) {
        ReasonDialog(
            if (action == "cancel") R.string.paid_appointment_cancel else R.string.paid_appointment_decline,
            dismiss = { reasonFor = null },
        ) { reason ->
            reasonFor = null
            if (action == "cancel") paid.cancel(shown, reason) else paid.decline(shown, reason)
        }
    }
}

/** Who pays, this member's credits in the booking, the attendance and the settlement. */
@Composable
private fun BookingFinance(booking: PaidAppointmentBooking, me: String?) {
    Panel {
        val finance = booking.payerFinance
        if (booking.payerId == me && finance != null) {
            SectionTitle(stringResource(R.string.paid_appointment_your_finance))
            listOf(
                R.string.paid_appointment_hold to finance.heldCredits,
                R.string.paid_appointment_escrow to finance.escrowedCredits,
                R.string.paid_appointment_consumed to finance.consumedCredits,
                R.string.paid_appointment_refunded to finance.refundedCredits,
                R.string.paid_appointment_returned to finance.creditedCredits,
            ).filter { it.second > 0 }.forEach { (label, credits) -> Fact(label, credits.toString()) }
        } else {
            Text(stringResource(R.string.paid_appointment_other_funds))
            Text(stringResource(R.string.paid_appointment_no_earnings), color = warmGray)
        }
        booking.attendance?.let {
            Fact(R.string.paid_appointment_attendance, attendanceOutcomes[it.outcome]?.let { label -> stringResource(label) } ?: it.outcome)
        }
        if (booking.settlement.refundPending) Text(stringResource(R.string.paid_appointment_refund_pending), color = warmGray)
        if (booking.terminal && booking.settlement.state != "settled") Text(stringResource(R.string.paid_appointment_settlement_pending), color = warmGray)
    }
}

/** The booking's proposed times; a pending one from the other member is accepted or declined here. */
@Composable
private fun Proposals(booking: PaidAppointmentBooking, me: String?, state: PaidAppointmentsUiState, paid: PaidAppointmentsViewModel) {
    booking.rescheduleProposals.forEach { proposal ->
        Panel {
            Text(stringResource(proposalStates[proposal.status] ?: R.string.paid_appointment_proposal_pending), style = MaterialTheme.typography.labelLarge)
            Fact(R.string.paid_appointment_proposed_time, displayWindow(proposal.window))
            if (proposal.status == "pending" && proposal.proposedById != me) {
                var consent by rememberSaveable(proposal.id) { mutableStateOf(false) }
                LabelledCheckbox(stringResource(R.string.paid_appointment_accept_terms), consent, !state.mutationBusy) { consent = it }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button({ paid.decide(booking, proposal, true, consent) }, enabled = consent && !state.mutationBusy) {
                        Text(stringResource(R.string.paid_appointment_accept_proposal))
                    }
                    OutlinedButton({ paid.decide(booking, proposal, false, false) }, enabled = !state.mutationBusy) {
                        Text(stringResource(R.string.paid_appointment_decline_proposal))
                    }
                }
            }
        }
    }
}

/** Propose another time for a confirmed booking, with a reason. */
@Composable
private fun Reschedule(booking: PaidAppointmentBooking, introduction: AppointmentIntroductionChoice, state: PaidAppointmentsUiState, paid: PaidAppointmentsViewModel) {
    var open by rememberSaveable { mutableStateOf(false) }
    var slot by remember { mutableStateOf<AvailabilityWindow?>(null) }
    var reason by rememberSaveable { mutableStateOf("") }
    if (!open) {
        OutlinedButton({ open = true }, enabled = !state.mutationBusy) { Text(stringResource(R.string.paid_appointment_reschedule)) }
        return
    }
    Panel {
        SectionTitle(stringResource(R.string.paid_appointment_reschedule))
        Text(stringResource(R.string.paid_appointment_reschedule_terms), color = warmGray)
        SlotPicker(state, paid, introduction, booking.product, slot) { slot = it }
        ReasonField(reason) { reason = it }
        Button(
            { slot?.let { paid.reschedule(booking, it, reason.trim()); open = false } },
            enabled = slot != null && reason.trim().length in 5..500 && !state.mutationBusy,
        ) { Text(stringResource(R.string.paid_appointment_reschedule)) }
    }
}

@Composable
private fun ReasonField(reason: String, change: (String) -> Unit) {
    OutlinedTextField(
        reason, { change(it.take(500)) }, Modifier.fillMaxWidth(),
        label = { Text(stringResource(R.string.paid_appointment_reason)) },
        supportingText = { Text(stringResource(R.string.paid_appointment_reason_limit)) },
    )
}

/** Asks the reason for a decline or cancellation (5 to 500 characters) before [confirm]. */
@Composable
private fun ReasonDialog(title: Int, dismiss: () -> Unit, confirm: (String) -> Unit) {
    var reason by rememberSaveable { mutableStateOf("") }
    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(title)) },
        text = { ReasonField(reason) { reason = it } },
        confirmButton = {
            TextButton({ confirm(reason.trim()) }, enabled = reason.trim().length in 5..500) { Text(stringResource(title)) }
        },
        dismissButton = { TextButton(dismiss) { Text(stringResource(R.string.keep)) } },
    )
}

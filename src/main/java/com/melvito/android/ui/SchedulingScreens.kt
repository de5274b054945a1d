/*
 * Jetpack Compose screens for scheduling between members: editing one's own availability windows,
 * loading shared slots and booking one, and listing appointments with cancel and reschedule
 * dialogs. Each screen reads MemberViewModel.state through collectAsStateWithLifecycle and sends
 * user actions back as model calls, keeping drafts in local remembered state until a button
 * submits them. Times travel as ISO-8601 instant strings plus a zone id in AvailabilityWindow, are
 * parsed with Instant.parse and shown through displayWindow. WindowDialog serves both adding a
 * window and proposing a reschedule: it checks the times itself, while its caller decides what to
 * do with the result, such as checking for overlaps.
 */
package com.melvito.android.ui

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.AppointmentTerms
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.MemberAppointment
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Turns any id that ZoneId.of rejects, whether malformed or an unknown region, into null instead
 * of an exception, so callers can flag the field or disable actions while the user is still
 * typing.
 */
private fun zoneOrNull(value: String): ZoneId? = runCatching { ZoneId.of(value) }.getOrNull()

/**
 * Shows start and end in the window's own zone, falling back to Asia/Bangkok when the stored id
 * does not parse, and puts the raw id on a second line. For example, an instant at 12:00 UTC shows
 * as 19:00 in a zone at UTC+07:00. Instant.parse throws on a malformed startsAt or endsAt, so
 * callers must pass valid instant strings.
 */
internal fun displayWindow(window: AvailabilityWindow): String {
    val formatter = DateTimeFormatter.ofPattern("EEE d MMM yyyy · HH:mm", Locale.getDefault())
        .withZone(zoneOrNull(window.timezone) ?: ZoneId.of("Asia/Bangkok"))
    return "${formatter.format(Instant.parse(window.startsAt))} – " +
        "${formatter.format(Instant.parse(window.endsAt))}\n${window.timezone}"
}

/**
 * Chains a date picker into a 24-hour time picker and calls chosen only after both are confirmed,
 * so cancelling either dialog leaves the value unchanged. DatePickerDialog months are zero-based,
 * hence the -1 going in and the +1 coming out. Seconds and nanos are always zero in the result.
 */
private fun chooseDateTime(
    context: Context,
    current: LocalDateTime,
    chosen: (LocalDateTime) -> Unit
) {
    DatePickerDialog(
        context,
        { _, year, month, day ->
            TimePickerDialog(
                context,
                { _, hour, minute -> chosen(LocalDateTime.of(year, month + 1, day, hour, minute)) },
                current.hour,
                current.minute,
                true
            ).show()
        },
        current.year,
        current.monthValue - 1,
        current.dayOfMonth
    ).apply {
        // Selectable dates run from yesterday up to 91 days ahead.
        datePicker.minDate = System.currentTimeMillis() - 24L * 60 * 60 * 1_000
        datePicker.maxDate = System.currentTimeMillis() + 91L * 24 * 60 * 60 * 1_000
    }.show()
}

/**
 * Edits the member's availability as a local list and only writes it back when Save is pressed.
 * Removals and additions change nothing on the model until then.
 */
@Composable
fun AvailabilityScreen(model: MemberViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so the load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadAvailability() }
    // Nothing is drawn until the model has a list; an empty list still renders, with the
    // empty-state text.
    val saved = state.availability ?: return
    // The draft resets whenever a new saved list arrives, which discards unsaved edits. Windows
    // whose start is not after now are dropped from the draft, so saving also drops them.
    var windows by remember(saved) {
        mutableStateOf(saved.filter { Instant.parse(it.startsAt).isAfter(Instant.now()) })
    }
    var adding by remember { mutableStateOf(false) }

    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            Text(stringResource(R.string.availability), style = MaterialTheme.typography.headlineMedium)
        }
        item { Text(stringResource(R.string.availability_body)) }
        // Windows added through the dialog never repeat a start and end pair, because an identical
        // window always fails the overlap check below.
        items(windows, key = { "${it.startsAt}${it.endsAt}" }) { window ->
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(22.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(displayWindow(window), Modifier.weight(1f))
                    // Compares by reference, so only the tapped item is removed even if another
                    // window holds equal values.
                    TextButton(onClick = { windows = windows.filterNot { it === window } }) {
                        Text(stringResource(R.string.remove))
                    }
                }
            }
        }
        if (windows.isEmpty()) item { Text(stringResource(R.string.no_availability)) }
        item {
            // Adding stops at 20 windows; removing one enables it again.
            OutlinedButton(
                onClick = { adding = true },
                enabled = windows.size < 20
            ) { Text(stringResource(R.string.add_window)) }
        }
        item {
            // Sends the whole draft list, not a diff, and is disabled while the model reports
            // busy.
            Button(
                onClick = { model.saveAvailability(windows) },
                modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                enabled = !state.busy
            ) { Text(stringResource(R.string.save_availability)) }
        }
    }

    if (adding) {
        WindowDialog(
            title = R.string.add_window,
            dismiss = { adding = false },
            save = { window, _ ->
                val overlap = windows.any {
                    // Half-open overlap test: two windows clash only when each starts before the
                    // other ends. For example, 18:00–20:00 against a new 20:00–21:00 gives 18:00 <
                    // 21:00 true but 20:00 > 20:00 false, so back-to-back windows are accepted.
                    Instant.parse(it.startsAt) < Instant.parse(window.endsAt) &&
                        Instant.parse(it.endsAt) > Instant.parse(window.startsAt)
                }
                if (overlap) model.photoError("Availability windows must not overlap.")
                else {
                    // The list is kept sorted by start so cards appear in time order; closing the
                    // dialog only happens on success.
                    windows = (windows + window).sortedBy { Instant.parse(it.startsAt) }
                    adding = false
                }
            }
        )
    }
}

/**
 * Lets a member pick a date, zone and length, load shared free slots for the member with the given
 * id, and book one. Slots come back in state.sharedSlots together with the terms that decide
 * whether booking is allowed.
 */
@Composable
fun BookAppointmentScreen(
    id: String,
    model: MemberViewModel,
    availability: () -> Unit
) {
    val context = LocalContext.current
    val state by model.state.collectAsStateWithLifecycle()
    // Defaults to tomorrow as seen in Asia/Bangkok, regardless of what the timezone field later
    // holds.
    var date by remember {
        mutableStateOf(LocalDate.now(ZoneId.of("Asia/Bangkok")).plusDays(1))
    }
    var timezone by remember { mutableStateOf("Asia/Bangkok") }
    var duration by remember { mutableIntStateOf(30) }
    var selected by remember { mutableStateOf<AvailabilityWindow?>(null) }
    // Also runs on first composition. Any change to the inputs clears the selection and the loaded
    // slots, so a slot found for one set of parameters cannot be booked after they change.
    LaunchedEffect(id, date, timezone, duration) {
        selected = null
        model.clearSlots()
    }
    val options = state.sharedSlots

    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        item {
            Text(stringResource(R.string.book_appointment), style = MaterialTheme.typography.headlineMedium)
        }
        item { Text(stringResource(R.string.book_appointment_body)) }
        item { TextButton(onClick = availability) { Text(stringResource(R.string.availability)) } }
        item {
            OutlinedButton(
                onClick = {
                    DatePickerDialog(
                        context,
                        { _, year, month, day -> date = LocalDate.of(year, month + 1, day) },
                        date.year,
                        date.monthValue - 1,
                        date.dayOfMonth
                    ).apply {
                        // The same bounds as chooseDateTime: from yesterday up to 91 days ahead,
                        // taken from the clock when the picker opens.
                        datePicker.minDate = System.currentTimeMillis() - 24L * 60 * 60 * 1_000
                        datePicker.maxDate = System.currentTimeMillis() + 91L * 24 * 60 * 60 * 1_000
                    }.show()
                }
            ) { Text(date.toString()) }
        }
        item {
            // Free-text zone id. The field shows an error and the load button stays disabled while
            // zoneOrNull cannot parse it.
            OutlinedTextField(
                value = timezone,
                onValueChange = { timezone = it },
                label = { Text(stringResource(R.string.timezone)) },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                isError = zoneOrNull(timezone) == null
            )
        }
        item {
            Column {
                Text(stringResource(R.string.duration_minutes, duration))
                // Ten steps give twelve stops across 15 to 180, spaced (180 − 15) / 11 = 15
                // minutes apart: 15, 30, and so on up to 180. roundToInt snaps the float back to
                // those whole minutes.
                Slider(
                    value = duration.toFloat(),
                    onValueChange = { duration = it.roundToInt() },
                    valueRange = 15f..180f,
                    steps = 10
                )
            }
        }
        item {
            OutlinedButton(
                onClick = { model.loadSlots(id, date.toString(), timezone, duration) },
                enabled = !state.busy && zoneOrNull(timezone) != null
            ) { Text(stringResource(R.string.load_slots)) }
        }
        // The terms, slot list and book button appear only after a load has filled sharedSlots;
        // the effect above sets them back to hidden.
        options?.let { values ->
            item { AppointmentTermsLabel(values.terms) }
            if (values.slots.isEmpty()) item { Text(stringResource(R.string.no_slots)) }
            // Keyed by start instant, so slots with the same start in one response would share a
            // key.
            items(values.slots, key = { it.startsAt }) { slot ->
                OutlinedButton(onClick = { selected = slot }, modifier = Modifier.fillMaxWidth()) {
                    Text(displayWindow(slot), Modifier.fillMaxWidth())
                }
            }
            item {
                // Booking requires a selected slot and exactly the terms that
                // AppointmentTermsLabel treats as unmetered: enabled, mode "unmetered" and a zero
                // price. Any other terms keep the button disabled.
                Button(
                    onClick = { selected?.let { model.book(id, it) } },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 52.dp),
                    enabled = !state.busy && selected != null &&
                        values.terms.enabled && values.terms.mode == "unmetered" &&
                        values.terms.priceMinor == 0L
                ) { Text(stringResource(R.string.book)) }
            }
        }
    }
}

/**
 * Picks the unmetered text only when the terms are enabled, the mode is "unmetered" and the price
 * is zero; any other combination uses the unconfigured text. Both texts are formatted with
 * durationMinutes.
 */
@Composable
internal fun AppointmentTermsLabel(terms: AppointmentTerms) {
    val unmetered = terms.enabled && terms.mode == "unmetered" && terms.priceMinor == 0L
    Text(
        stringResource(
            if (unmetered) R.string.appointment_unmetered else R.string.appointment_unconfigured,
            terms.durationMinutes
        ),
        color = Accent,
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Lists calendar appointments with per-card actions and any pending reschedule proposals, and
 * hosts the cancel and reschedule dialogs that those actions open.
 */
@Composable
fun AppointmentsScreen(model: MemberViewModel, navigate: (String) -> Unit) {
    val context = LocalContext.current
    // The State object itself is kept so it can be handed to RescheduleActionsContent, while the
    // delegated state is used for reads here.
    val uiState = model.state.collectAsStateWithLifecycle()
    val state by uiState
    LaunchedEffect(Unit) { model.loadAppointments() }
    // Leaves out every appointment whose status starts with "paid_"; the button below navigates to
    // the "paid-appointments" route.
    val calendarAppointments = state.appointments.filterNot { it.status.startsWith("paid_") }
    // Held as states, because the actions of each card write into them.
    val cancellingState = remember { mutableStateOf<MemberAppointment?>(null) }
    val reschedulingState = remember { mutableStateOf<MemberAppointment?>(null) }
    val reasonState = remember { mutableStateOf("") }
    var cancelling by cancellingState
    var rescheduling by reschedulingState
    var reason by reasonState

    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp)
    ) {
        item {
            Text(stringResource(R.string.appointments), style = MaterialTheme.typography.headlineMedium)
        }
        item {
            OutlinedButton(
                onClick = { navigate("paid-appointments") }
            ) { Text(stringResource(R.string.paid_appointments)) }
        }
        item {
            OutlinedButton(
                onClick = { navigate("availability") }
            ) { Text(stringResource(R.string.availability)) }
        }
        if (calendarAppointments.isEmpty()) item { Text(stringResource(R.string.no_appointments)) }
        items(calendarAppointments, key = { it.id }) { appointment ->
            Card(Modifier.fillMaxWidth()) {
                Column(
                    Modifier.padding(22.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // The appointment's times are wrapped in an AvailabilityWindow only to reuse
                    // displayWindow.
                    Text(displayWindow(AvailabilityWindow(
                        appointment.startsAt,
                        appointment.endsAt,
                        appointment.timezone
                    )), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.appointment_status, appointment.status))
                    Text(appointment.profile.name, color = Muted)
                    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Setting cancellingState or reschedulingState to an appointment opens the
                        // matching dialog at the bottom of this screen.
                        AppointmentActionsContent(appointment, context, model, reschedulingState, cancellingState, reasonState).run { invoke() }
                    }
                    // A pending time proposed by the other member is answered here.
                    appointment.proposals.filter { it.status == "pending" && it.proposedById != state.member?.id }.forEach { proposal ->
                        Text(displayWindow(AvailabilityWindow(proposal.startsAt, proposal.endsAt, proposal.timezone)))
                        FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            RescheduleActionsContent(model, appointment, proposal, uiState).run { invoke() }
                        }
                    }
                }
            }
        }
    }

    // The reason is capped at 500 characters, and confirming needs at least 5 characters after
    // trimming and an idle model. The dialog closes right after the call without waiting for its
    // outcome.
    cancelling?.let { appointment ->
        AlertDialog(
            onDismissRequest = { cancelling = null },
            title = { Text(stringResource(R.string.cancel_title)) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(appointment.profile.name)
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it.take(500) },
                        label = { Text(stringResource(R.string.reason)) }
                    )
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        model.cancelAppointment(appointment.id, reason)
                        cancelling = null
                    },
                    enabled = reason.trim().length >= 5 && !state.busy
                ) { Text(stringResource(R.string.confirm_cancel)) }
            },
            dismissButton = {
                TextButton(onClick = { cancelling = null }) { Text(stringResource(R.string.keep)) }
            }
        )
    }
    // Reschedule keeps the current length. For example, 10:00 to 10:45 gives 45, which is passed
    // as the fixed duration, so the dialog asks only for a new start. toMinutes drops any leftover
    // seconds.
    rescheduling?.let { appointment ->
        val existing = AvailabilityWindow(appointment.startsAt, appointment.endsAt, appointment.timezone)
        val durationMinutes = Duration.between(
            Instant.parse(appointment.startsAt),
            Instant.parse(appointment.endsAt)
        ).toMinutes().toInt()
        WindowDialog(
            title = R.string.propose_reschedule,
            dismiss = { rescheduling = null },
            initial = existing,
            fixedDurationMinutes = durationMinutes,
            needsReason = true,
            save = { window, note ->
                model.proposeReschedule(appointment.id, window, note)
                rescheduling = null
            }
        )
    }
}

/**
 * Collects a start, an end or a fixed length, a zone and, when needsReason is set, a reason, then
 * passes the window as instant strings plus the zone id to save. Confirm stays disabled until
 * valid holds. Closing the dialog is left to the save and dismiss callbacks.
 */
@Composable
private fun WindowDialog(
    title: Int,
    dismiss: () -> Unit,
    initial: AvailabilityWindow? = null,
    fixedDurationMinutes: Int? = null,
    needsReason: Boolean = false,
    save: (AvailabilityWindow, String) -> Unit
) {
    val context = LocalContext.current
    var timezone by remember { mutableStateOf(initial?.timezone ?: "Asia/Bangkok") }
    // Used only by the remember initializers below, so later edits to the timezone field never
    // rewrite start or end.
    val initialZone = zoneOrNull(timezone) ?: ZoneId.of("Asia/Bangkok")
    // Start and end are zone-less wall-clock times and are read in whichever zone the field holds.
    // Changing the zone therefore shifts the instant while the shown times stay the same. Without
    // an initial window, start defaults to 19:00 tomorrow and end to two hours later.
    var start by remember {
        mutableStateOf(
            initial?.let { LocalDateTime.ofInstant(Instant.parse(it.startsAt), initialZone) }
                ?: LocalDate.now(initialZone).plusDays(1).atTime(19, 0)
        )
    }
    var end by remember {
        mutableStateOf(
            initial?.let { LocalDateTime.ofInstant(Instant.parse(it.endsAt), initialZone) }
                ?: start.plusHours(2)
        )
    }
    var reason by remember { mutableStateOf("") }
    val zone = zoneOrNull(timezone)
    // Null while the zone does not parse, which fails validation.
    val startInstant = zone?.let { start.atZone(it).toInstant() }
    val endInstant = when {
        // With a fixed duration the end picker's value is ignored and the end is always start plus
        // that many minutes.
        fixedDurationMinutes != null -> startInstant?.plusSeconds(fixedDurationMinutes * 60L)
        zone != null -> end.atZone(zone).toInstant()
        else -> null
    }
    // Zero when either instant is missing, which falls outside the 15-minute floor.
    val minutes = if (startInstant != null && endInstant != null) {
        Duration.between(startInstant, endInstant).toMinutes()
    } else 0L
    // Free windows may last up to 12 hours, or 720 minutes; fixed-length reschedules up to 180.
    val maxDuration = if (fixedDurationMinutes == null) 12 * 60 else 180
    // Requires a parseable zone, a start in the future, a length in range, an end within 90 days
    // from now, and a reason of at least 5 trimmed characters when one is asked for. For example,
    // a fixed 45-minute reschedule passes the length check, while a free window from 19:00 to
    // 07:30 the next day is 750 minutes and fails it.
    val valid = zone != null && startInstant != null &&
        startInstant.isAfter(Instant.now()) && minutes in 15..maxDuration &&
        endInstant != null && endInstant.isBefore(Instant.now().plusSeconds(90L * 24 * 60 * 60)) &&
        (!needsReason || reason.trim().length >= 5)

    AlertDialog(
        onDismissRequest = dismiss,
        title = { Text(stringResource(title)) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(
                    stringResource(
                        if (needsReason) R.string.reschedule_body else R.string.window_body
                    ),
                    style = MaterialTheme.typography.bodyMedium
                )
                OutlinedTextField(
                    value = timezone,
                    onValueChange = { timezone = it },
                    label = { Text(stringResource(R.string.timezone)) },
                    singleLine = true
                )
                OutlinedButton(
                    onClick = { chooseDateTime(context, start) { start = it } }
                ) { Text("${stringResource(R.string.starts_at)} · $start") }
                // The end picker appears only for free-length windows; otherwise the fixed length
                // is shown as text.
                if (fixedDurationMinutes == null) OutlinedButton(
                    onClick = { chooseDateTime(context, end) { end = it } }
                ) { Text("${stringResource(R.string.ends_at)} · $end") }
                else Text(stringResource(R.string.duration_minutes, fixedDurationMinutes))
                // The reason is capped at 500 characters as it is typed.
                if (needsReason) {
                    OutlinedTextField(
                        value = reason,
                        onValueChange = { reason = it.take(500) },
                        label = { Text(stringResource(R.string.reason)) }
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    val safeZone = zone ?: return@TextButton
                    save(
                        AvailabilityWindow(
                            startInstant!!.toString(),
                            endInstant!!.toString(),
                            safeZone.id
                        ),
                        reason
                    )
                },
                enabled = valid
            ) {
                // The confirm label depends on the mode: send proposal when a reason is asked for,
                // add window otherwise.
                Text(stringResource(if (needsReason) R.string.send_proposal else R.string.add_window))
            }
        },
        dismissButton = {
            TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
        }
    )
}

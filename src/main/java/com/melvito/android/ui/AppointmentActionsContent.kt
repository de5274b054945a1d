/*
 * Renders the action buttons for one member appointment inside a flow row, as a composable
 * function object. Reschedule and cancel only write the chosen appointment into MutableState
 * holders that the caller owns and reads back. Add to calendar launches an insert intent directly
 * and reports a missing calendar app through the view model.
 */
package com.melvito.android.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.provider.CalendarContract
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.melvito.android.R
import com.melvito.android.domain.MemberAppointment
import java.time.Instant

internal class AppointmentActionsContent(
    private val appointment: MemberAppointment,
    private val context: Context,
    private val model: MemberViewModel,
    private val rescheduling: MutableState<MemberAppointment?>,
    private val cancelling: MutableState<MemberAppointment?>,
    private val reason: MutableState<String>
) {

    @Composable
    operator fun FlowRowScope.invoke() {
        // Reschedule is shown only before the start. startsAt must be an ISO-8601 instant or
        // Instant.parse throws during composition. Instant.now() is read only when this
        // recomposes, so buttons do not vanish on their own as time passes.
        if (Instant.parse(appointment.startsAt).isAfter(Instant.now())) {
            OutlinedButton(
                onClick = { rescheduling.value = appointment }
            ) { Text(stringResource(R.string.reschedule)) }
        }
        // Cancel stays available until the end, so an appointment already in progress can be
        // cancelled but not rescheduled.
        if (Instant.parse(appointment.endsAt).isAfter(Instant.now())) {
            // Clearing reason makes each cancellation start with empty text rather than text left
            // from an earlier one.
            TextButton(
                onClick = {
                    cancelling.value = appointment
                    reason.value = ""
                }
            ) { Text(stringResource(R.string.cancel)) }
        }
        TextButton(
            onClick = {
                try {
                    // Begin and end go as epoch milliseconds, and the appointment's own timezone
                    // is sent separately as the event timezone.
                    context.startActivity(
                        Intent(Intent.ACTION_INSERT)
                            .setData(CalendarContract.Events.CONTENT_URI)
                            .putExtra(CalendarContract.Events.TITLE, "Example Agency · ${appointment.profile.name}")
                            .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, Instant.parse(appointment.startsAt).toEpochMilli())
                            .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, Instant.parse(appointment.endsAt).toEpochMilli())
                            .putExtra(CalendarContract.Events.EVENT_TIMEZONE, appointment.timezone)
                    )
                } catch (e: ActivityNotFoundException) {
                    // Thrown when no installed app handles the insert intent, so the failure
                    // becomes a model message instead of a crash.
                    model.photoError(context.getString(R.string.calendar_unavailable))
                }
            }
        ) { Text(stringResource(R.string.add_to_calendar)) }
    }
}

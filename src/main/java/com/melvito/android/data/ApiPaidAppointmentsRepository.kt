package com.melvito.android.data

import com.melvito.android.domain.AppointmentCommand
import com.melvito.android.domain.PaidAppointmentBooking
import com.melvito.android.domain.PendingAppointmentAction
import org.json.JSONObject


/**
 * Reserve has only a quote and no booking yet, so calling this with Reserve throws. Callers handle
 * Reserve first.
 */
internal fun commandBooking(command: AppointmentCommand): PaidAppointmentBooking = when (command) {
    is AppointmentCommand.Reserve -> error("Reservation has a quote")
    is AppointmentCommand.Accept -> command.booking
    is AppointmentCommand.Decline -> command.booking
    is AppointmentCommand.Cancel -> command.booking
    is AppointmentCommand.Reschedule -> command.booking
    is AppointmentCommand.DecideReschedule -> command.booking
}


/**
 * These strings are what pendingFromJson switches on. DecideReschedule maps to two kinds so that
 * the accept flag survives saving.
 */
private fun commandKind(command: AppointmentCommand): String = when (command) {
    is AppointmentCommand.Reserve -> "reserve"
    is AppointmentCommand.Accept -> "accept"
    is AppointmentCommand.Decline -> "decline"
    is AppointmentCommand.Cancel -> "cancel"
    is AppointmentCommand.Reschedule -> "reschedule"
    is AppointmentCommand.DecideReschedule -> if (command.accept) "reschedule_accept" else "reschedule_decline"
}


/**
 * A reservation saves its quote, and every other kind saves its booking. Each kind also saves the
 * extra fields its constructor needs back in pendingFromJson.
 */
internal fun pendingJson(action: PendingAppointmentAction) = JSONObject()
    .put("requestId", action.requestId)
    .put("kind", commandKind(action.command))
    .put(
        if (action.command is AppointmentCommand.Reserve) "quote" else "booking",
        if (action.command is AppointmentCommand.Reserve) appointmentQuoteJson(action.command.quote)
        else paidBookingJson(commandBooking(action.command))
    )
    .apply {
        when (val command = action.command) {
            is AppointmentCommand.Decline -> put("reason", command.reason)
            is AppointmentCommand.Cancel -> put("reason", command.reason)
            is AppointmentCommand.Reschedule -> put("window", windowToJson(command.window)).put("reason", command.reason)
            is AppointmentCommand.DecideReschedule -> put("proposalId", command.proposalId)
            else -> Unit
        }
    }


internal fun pendingFromJson(who: String, j: JSONObject): PendingAppointmentAction {
    val kind = j.getString("kind")
    // The booking is read only for non-reserve kinds, which is why the branches below can use
    // paid!!. An unknown kind without a booking fails here with JSONException before reaching the
    // else.
    val paid = if (kind != "reserve") j.getJSONObject("booking").let {
        paidBookingFromJson(it, who)
    } else null
    val command = when (kind) {
        "reserve" -> AppointmentCommand.Reserve(appointmentQuoteFromJson(j.getJSONObject("quote")))
        "accept" -> AppointmentCommand.Accept(paid!!)
        "decline" -> AppointmentCommand.Decline(paid!!, j.getString("reason"))
        "cancel" -> AppointmentCommand.Cancel(paid!!, j.getString("reason"))
        "reschedule" -> AppointmentCommand.Reschedule(paid!!, windowFromJson(j.getJSONObject("window")), j.getString("reason"))
        "reschedule_decline", "reschedule_accept" -> AppointmentCommand.DecideReschedule(paid!!, j.getString("proposalId"), kind == "reschedule_accept")
        else -> error("Unsupported saved appointment action.")
    }
    // The saved requestId is kept, so sending the restored action reuses the same id.
    return PendingAppointmentAction(who, j.getString("requestId"), command)
}


internal fun actionRequest(action: PendingAppointmentAction): Pair<String, JSONObject> {
    val command = action.command
    val base = JSONObject().put("requestId", action.requestId)
    // A reservation posts to the collection path with the quote id, since no booking id exists
    // yet.
    if (command is AppointmentCommand.Reserve) {
        return "me/paid-appointments" to base
            .put("quoteId", command.quote.quoteId)
            .put("termsAccepted", true)
    }
    val booking = commandBooking(command)
    val path = "me/paid-appointments/${booking.id}"
    return when (command) {
        is AppointmentCommand.Reserve -> error("Handled reservation")
        is AppointmentCommand.Accept -> "$path/accept" to base
            .put("expectedVersion", booking.version).put("termsAccepted", true)
        is AppointmentCommand.Decline -> "$path/decline" to base
            .put("expectedVersion", booking.version).put("reason", command.reason)
        is AppointmentCommand.Cancel -> "$path/cancel" to base.put("reason", command.reason)
        is AppointmentCommand.Reschedule -> "$path/reschedule" to base
            .put("expectedVersion", booking.version)
            .put("startsAt", command.window.startsAt)
            .put("endsAt", command.window.endsAt)
            .put("timezone", command.window.timezone)
            .put("reason", command.reason)
        is AppointmentCommand.DecideReschedule ->
            "$path/reschedule/${if (command.accept) "accept" else "decline"}" to base
                .put("proposalId", command.proposalId)
                .put("expectedVersion", booking.version)
                .apply { if (command.accept) put("termsAccepted", true) }
    }
}


/**
 * Error codes treated as definitive for each command kind. A declined reschedule decision
 * recognises only appointment_changed.
 */
internal fun definitiveAppointmentErrors(command: AppointmentCommand): Set<String> = when (command) {
    is AppointmentCommand.Reserve -> setOf(
        "appointment_quote_expired", "appointment_terms_changed",
        "introduction_unavailable", "availability_required",
        "appointment_conflict", "appointment_already_reserved",
        "credit_recovery_required", "insufficient_balance"
    )
    is AppointmentCommand.Accept -> setOf(
        "appointment_changed", "introduction_unavailable", "availability_required",
        "appointment_conflict", "credit_recovery_required",
        "appointment_hold_unavailable", "insufficient_balance"
    )
    is AppointmentCommand.Decline -> setOf("appointment_changed", "appointment_closed")
    is AppointmentCommand.Cancel -> setOf("appointment_closed")
    is AppointmentCommand.Reschedule -> setOf("appointment_changed", "availability_required", "appointment_conflict")
    is AppointmentCommand.DecideReschedule ->
        if (command.accept) setOf(
            "appointment_changed", "introduction_unavailable",
            "availability_required", "appointment_conflict"
        ) else setOf("appointment_changed")
}

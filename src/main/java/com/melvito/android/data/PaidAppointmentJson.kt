/*
 * Converts paid appointment products, booking quotes and bookings between org.json objects and
 * domain types, and rejects any input that breaks the credit, duration, refund or party rules.
 * Each parser reads numbers through appointmentLong and appointmentInt and builds the product
 * first. It then checks windows, timestamps and nested records against that product's duration and
 * credit amount before it builds the result. Timestamps are parsed only to prove they are valid
 * instants, and the domain objects keep the original strings. The writers emit the same keys and
 * put back the fixed constants the parsers demand, such as the credit unit and the
 * included-meeting flags.
 */
package com.melvito.android.data

import com.melvito.android.domain.AppointmentAttendance
import com.melvito.android.domain.AppointmentBookingQuote
import com.melvito.android.domain.AppointmentMeetingWindow
import com.melvito.android.domain.AppointmentPayerFinance
import com.melvito.android.domain.AppointmentRefundPolicy
import com.melvito.android.domain.AppointmentReschedule
import com.melvito.android.domain.AppointmentServiceProduct
import com.melvito.android.domain.AppointmentSettlement
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.PaidAppointmentBooking
import java.math.BigDecimal
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

/**
 * The only booking state strings paidBookingFromJson accepts; any other value fails its
 * requirement.
 */
private val bookingStates = setOf(
    "awaiting_acceptance", "confirmed", "in_progress", "attendance_review",
    "completed", "declined", "cancelled", "expired", "no_show", "failed"
)

/**
 * The only outcome strings accepted in an attendance record.
 */
private val attendanceOutcomes = setOf(
    "completed", "payer_no_show", "other_no_show", "both_no_show", "provider_failed",
    "service_incomplete"
)

/**
 * Order matters: appointmentProductFromJson passes the parsed values to AppointmentRefundPolicy by
 * position, so this list must follow that constructor's parameter order.
 */
private val refundKeys = listOf(
    "beforeCutoffBps",
    "payerLateCancelBps", "otherCancelBps",
    "payerNoShowBps", "otherNoShowBps", "bothNoShowBps",
    "providerFailureBps", "incompleteServiceBps"
)

/**
 * Reads a JSON number as an exact Long by passing its text form through BigDecimal. So 3 and 3.0
 * both give 3, while 3.5, or a value past the Long range, raises ArithmeticException, which is
 * rethrown as IllegalArgumentException. A string such as "3" fails the Number check, and a missing
 * key throws from JSONObject.get.
 */
fun appointmentLong(json: JSONObject, key: String): Long {
    val value = json.get(key)
    require(value is Number) { "Appointment amounts must be whole numbers." }
    return try {
        BigDecimal(value.toString()).longValueExact()
    } catch (error: ArithmeticException) {
        throw IllegalArgumentException("Appointment amounts must be whole numbers.", error)
    }
}

/**
 * Narrowing uses Math.toIntExact, so a whole number outside the Int range throws
 * ArithmeticException instead of wrapping around.
 */
fun appointmentInt(json: JSONObject, key: String): Int = Math.toIntExact(appointmentLong(json, key))

fun appointmentProductFromJson(json: JSONObject): AppointmentServiceProduct {
    // Only credit-priced products drawn from the spending bucket are accepted, with a price from
    // one to one million credits.
    require(
        json.getString("unit") == "CREDIT" &&
            json.getString("fundingBucket") == "spending" &&
            appointmentInt(json, "version") >= 1 &&
            appointmentLong(json, "credits").let { it in 1L..1_000_000L }
    ) { "Unsupported appointment credit terms." }
    val duration = appointmentInt(json, "durationMinutes")
    // Duration must be 15, 30, 45 or 60 minutes. Required together-media time is capped at the
    // full length, e.g. 1..1800 seconds for 30 minutes. Confirmation timeout runs from 30 seconds
    // to one day, join lead up to 900 seconds, and cancel cutoff up to 2,592,000 seconds (30
    // days).
    require(
        duration in 15..60 && duration % 15 == 0 &&
            appointmentInt(json, "confirmationTimeoutSeconds") in 30..86_400 &&
            appointmentInt(json, "joinLeadSeconds") in 0..900 &&
            appointmentInt(json, "minimumTogetherMediaSeconds") in 1..(duration * 60) &&
            appointmentInt(json, "cancelCutoffSeconds") in 0..2_592_000
    ) { "Unsupported appointment service duration." }
    val refunds = json.getJSONObject("refunds")
    // Each refund rate is in basis points from 0 to 10,000, that is 0% to 100%; 2,500 means a
    // quarter of the price is refunded.
    val basisPoints = refundKeys.map { key ->
        appointmentInt(refunds, key).also { require(it in 0..10_000) { "Every refund policy must be explicit." } }
    }
    return AppointmentServiceProduct(
        id = json.getString("id"), version = appointmentInt(json, "version"),
        name = json.getString("name"), credits = appointmentLong(json, "credits"),
        active = json.getBoolean("active"), durationMinutes = duration,
        confirmationTimeoutSeconds = appointmentInt(json, "confirmationTimeoutSeconds"),
        joinLeadSeconds = appointmentInt(json, "joinLeadSeconds"),
        minimumTogetherMediaSeconds = appointmentInt(json, "minimumTogetherMediaSeconds"),
        cancelCutoffSeconds = appointmentInt(json, "cancelCutoffSeconds"),
        refunds = AppointmentRefundPolicy(
            basisPoints[0], basisPoints[1], basisPoints[2], basisPoints[3], basisPoints[4],
            basisPoints[5], basisPoints[6], basisPoints[7]
        )
    )
}

/**
 * Writes the keys the parser reads; unit and fundingBucket are always written as the only
 * constants the parser accepts.
 */
fun appointmentProductJson(product: AppointmentServiceProduct): JSONObject = JSONObject()
    .put("id", product.id)
    .put("version", product.version)
    .put("name", product.name)
    .put("credits", product.credits)
    .put("active", product.active)
    .put("unit", "CREDIT")
    .put("fundingBucket", "spending")
    .put("durationMinutes", product.durationMinutes)
    .put("confirmationTimeoutSeconds", product.confirmationTimeoutSeconds)
    .put("joinLeadSeconds", product.joinLeadSeconds)
    .put("minimumTogetherMediaSeconds", product.minimumTogetherMediaSeconds)
    .put("cancelCutoffSeconds", product.cancelCutoffSeconds)
    .put("refunds", JSONObject().apply {
        val refund = product.refunds
        listOf(
            "beforeCutoffBps" to refund.beforeCutoffBps,
            "payerLateCancelBps" to refund.payerLateCancelBps,
            "otherCancelBps" to refund.otherCancelBps,
            "payerNoShowBps" to refund.payerNoShowBps,
            "otherNoShowBps" to refund.otherNoShowBps,
            "bothNoShowBps" to refund.bothNoShowBps,
            "providerFailureBps" to refund.providerFailureBps,
            "incompleteServiceBps" to refund.incompleteServiceBps
        ).forEach { (key, value) -> put(key, value) }
    })

/**
 * ZoneId.of throws for an unknown zone identifier, so its discarded result still validates the
 * timezone. The span must equal the product duration exactly: 09:00Z to 09:30Z fits a 30-minute
 * product, while 09:00Z to 09:45Z throws.
 */
fun validateAppointmentWindow(window: AvailabilityWindow, product: AppointmentServiceProduct) {
    ZoneId.of(window.timezone)
    require(
        Duration.between(Instant.parse(window.startsAt), Instant.parse(window.endsAt)) ==
            Duration.ofMinutes(product.durationMinutes.toLong())
    ) { "The window must match the purchased duration." }
}

/**
 * Compares parsed instants rather than raw text, so two spellings of the same moment count as
 * equal; the timezone is still compared as plain text.
 */
fun sameAppointmentWindow(left: AvailabilityWindow, right: AvailabilityWindow) =
    Instant.parse(left.startsAt) == Instant.parse(right.startsAt) &&
        Instant.parse(left.endsAt) == Instant.parse(right.endsAt) &&
        left.timezone == right.timezone

/**
 * The window fields sit at the top level of the quote object next to its other keys, which is why
 * windowFromJson receives the whole object.
 */
fun appointmentQuoteFromJson(json: JSONObject): AppointmentBookingQuote {
    val product = appointmentProductFromJson(json.getJSONObject("product"))
    val window = windowFromJson(json).also { validateAppointmentWindow(it, product) }
    // Parsed only to reject a malformed expiry; the quote keeps the original string.
    Instant.parse(json.getString("expiresAt"))
    // The hold must equal the product price exactly, both flags must be true, and payer and other
    // must be different members. availableCredits only has to be non-negative; it is not checked
    // against the hold.
    require(
        json.getBoolean("participationRequired") && json.getBoolean("includedMeeting") &&
            appointmentLong(json, "maximumHoldCredits") == product.credits &&
            appointmentLong(json, "availableCredits") >= 0 &&
            json.getString("payerId") != json.getString("otherId")
    ) { "The appointment quote could not be verified." }
    return AppointmentBookingQuote(
        quoteId = json.getString("quoteId"), product = product, payerId = json.getString("payerId"),
        otherId = json.getString("otherId"), introductionId = json.getString("introductionId"),
        window = window, maximumHoldCredits = appointmentLong(json, "maximumHoldCredits"),
        availableCredits = appointmentLong(json, "availableCredits"),
        expiresAt = json.getString("expiresAt")
    )
}

/**
 * Starts from the window object so the window fields share the top level, as the parser expects.
 * Both required flags are written as true.
 */
fun appointmentQuoteJson(quote: AppointmentBookingQuote) = windowToJson(quote.window)
    .put("quoteId", quote.quoteId)
    .put("product", appointmentProductJson(quote.product))
    .put("payerId", quote.payerId)
    .put("otherId", quote.otherId)
    .put("introductionId", quote.introductionId)
    .put("maximumHoldCredits", quote.maximumHoldCredits)
    .put("availableCredits", quote.availableCredits)
    .put("expiresAt", quote.expiresAt)
    .put("participationRequired", true)
    .put("includedMeeting", true)

/**
 * viewerId is used only for the party and payerFinance checks and is not stored in the result.
 */
fun paidBookingFromJson(json: JSONObject, viewerId: String): PaidAppointmentBooking {
    val payerId = json.getString("payerId")
    val otherId = json.getString("otherId")
    require(payerId != otherId && viewerId in setOf(payerId, otherId)) { "The booking belongs to another member." }
    // Only the payer may receive the financial record; anyone else must not see the key at all.
    require(
        if (viewerId == payerId) json.optJSONObject("payerFinance") != null else !json.has("payerFinance")
    ) { "The payer-only financial record could not be verified." }
    val product = appointmentProductFromJson(json.getJSONObject("product"))
    val window = windowFromJson(json).also { validateAppointmentWindow(it, product) }
    val state = json.getString("state")
    require(state in bookingStates && appointmentInt(json, "version") >= 1)
    val meetingJson = json.getJSONObject("meeting")
    // The meeting is part of the service: it must be included, cost no extra credits and close
    // exactly when the window ends.
    require(
        meetingJson.getBoolean("included") &&
            appointmentInt(meetingJson, "additionalChargeCredits") == 0 &&
            Instant.parse(meetingJson.getString("joinClosesAt")) == Instant.parse(window.endsAt)
    ) { "Included meetings cannot add a minute charge or extend the service." }
    // Joining may open at the window start or earlier, never after it.
    require(!Instant.parse(meetingJson.getString("joinOpensAt")).isAfter(Instant.parse(window.startsAt)))
    val settlementJson = json.getJSONObject("settlement")
    val settlementState = settlementJson.getString("state")
    require(settlementState in setOf("held", "escrowed", "pending", "settled"))
    val payerFinance = json.optJSONObject("payerFinance")?.let {
        // Values are read in this order and used by index below: 3 is refundedCredits, 4
        // creditedCredits and 5 recoveryAppliedCredits. Each one must lie between zero and the
        // product price.
        val values = listOf("heldCredits", "escrowedCredits", "consumedCredits", "refundedCredits", "creditedCredits", "recoveryAppliedCredits").map { key ->
            appointmentLong(it, key).also { value -> require(value in 0..product.credits) }
        }
        // Credited plus recovery-applied credits may not exceed the refunded credits. With 40
        // refunded, credited 30 plus recovery 10 passes, while credited 35 plus recovery 10 fails.
        require(values[4] + values[5] <= values[3])
        AppointmentPayerFinance(values[0], values[1], values[2], values[3], values[4], values[5])
    }
    // Attendance is optional: an absent key and a JSON null both give null through optJSONObject.
    val attendance = json.optJSONObject("attendance")?.let {
        val outcome = it.getString("outcome")
        val source = it.getString("source")
        require(outcome in attendanceOutcomes && source in setOf("provider_confirmed_media", "staff_attestation"))
        // Each duration in seconds is bounded by the service length, e.g. 0..2700 seconds for a
        // 45-minute product.
        val values = listOf("confirmedTogetherMediaSeconds", "payerPresentSeconds", "otherPresentSeconds").map { key ->
            appointmentLong(it, key).also { value ->
                require(value in 0..product.durationMinutes * 60L)
            }
        }
        // Parsed only to validate the decision time; the record keeps the string.
        Instant.parse(it.getString("decidedAt"))
        AppointmentAttendance(
            outcome, source, values[0], values[1], values[2],
            it.getString("decidedAt"), it.getJSONArray("evidenceCallIds").strings()
        )
    }
    // Every proposal must last exactly as long as the product and be proposed by the payer or the
    // other member.
    val reschedules = json.getJSONArray("rescheduleProposals").objects().map {
        val proposalWindow = windowFromJson(it).also { value -> validateAppointmentWindow(value, product) }
        val status = it.getString("status")
        require(
            status in setOf("pending", "accepted", "declined", "superseded") &&
                it.getString("proposedById") in setOf(payerId, otherId)
        )
        Instant.parse(it.getString("createdAt")); Instant.parse(it.getString("cancelCutoffAt"))
        AppointmentReschedule(
            it.getString("id"), it.getString("proposedById"), proposalWindow, status,
            it.getString("createdAt"), it.getString("cancelCutoffAt")
        )
    }
    // These timestamps are parsed only for validation; the booking keeps them as strings.
    listOf("confirmationExpiresAt", "cancelCutoffAt", "createdAt", "updatedAt", "evaluatedAt")
        .forEach { Instant.parse(json.getString(it)) }
    return PaidAppointmentBooking(
        id = json.getString("id"), appointmentId = json.getString("appointmentId"),
        version = appointmentInt(json, "version"), introductionId = json.getString("introductionId"),
        payerId = payerId, otherId = otherId, product = product, window = window,
        state = state, confirmationExpiresAt = json.getString("confirmationExpiresAt"),
        cancelCutoffAt = json.getString("cancelCutoffAt"),
        createdAt = json.getString("createdAt"), updatedAt = json.getString("updatedAt"),
        meeting = AppointmentMeetingWindow(
            joinOpensAt = meetingJson.getString("joinOpensAt"),
            joinClosesAt = meetingJson.getString("joinClosesAt"),
            callId = meetingJson.nullableString("callId"),
            joinable = meetingJson.getBoolean("joinable")
        ),
        settlement = AppointmentSettlement(settlementState, settlementJson.getBoolean("refundPending")),
        payerFinance = payerFinance, attendance = attendance,
        rescheduleProposals = reschedules, reasonCode = json.nullableString("reasonCode"),
        evaluatedAt = json.getString("evaluatedAt")
    )
}

/**
 * Writes the layout the parser reads, again with the window at top level, and puts back the
 * meeting constants: included is true and the additional charge is 0.
 */
fun paidBookingJson(booking: PaidAppointmentBooking) = windowToJson(booking.window)
    .put("id", booking.id)
    .put("appointmentId", booking.appointmentId)
    .put("version", booking.version)
    .put("introductionId", booking.introductionId)
    .put("payerId", booking.payerId)
    .put("otherId", booking.otherId)
    .put("product", appointmentProductJson(booking.product))
    .put("state", booking.state)
    .put("confirmationExpiresAt", booking.confirmationExpiresAt)
    .put("cancelCutoffAt", booking.cancelCutoffAt)
    .put("createdAt", booking.createdAt)
    .put("updatedAt", booking.updatedAt)
    .put("meeting", JSONObject()
        .put("included", true).put("additionalChargeCredits", 0)
        .put("joinOpensAt", booking.meeting.joinOpensAt)
        .put("joinClosesAt", booking.meeting.joinClosesAt)
        .put("callId", booking.meeting.callId ?: JSONObject.NULL).put("joinable", booking.meeting.joinable))
    .put("settlement", JSONObject()
        .put("state", booking.settlement.state)
        .put("refundPending", booking.settlement.refundPending))
    .put("reasonCode", booking.reasonCode ?: JSONObject.NULL)
    .put("evaluatedAt", booking.evaluatedAt)
    .also { json ->
        booking.payerFinance?.let {
            // payerFinance is written only when present, because the parser rejects the key
            // entirely when the viewer is not the payer.
            json.put("payerFinance", JSONObject()
                .put("heldCredits", it.heldCredits).put("escrowedCredits", it.escrowedCredits)
                .put("consumedCredits", it.consumedCredits)
                .put("refundedCredits", it.refundedCredits)
                .put("creditedCredits", it.creditedCredits)
                .put("recoveryAppliedCredits", it.recoveryAppliedCredits))
        }
        // Absent attendance is written as JSONObject.NULL because org.json's put with a plain null
        // removes the key instead of storing it.
        json.put("attendance", booking.attendance?.let {
            JSONObject()
                .put("outcome", it.outcome).put("source", it.source)
                .put("confirmedTogetherMediaSeconds", it.confirmedTogetherMediaSeconds)
                .put("payerPresentSeconds", it.payerPresentSeconds)
                .put("otherPresentSeconds", it.otherPresentSeconds)
                .put("decidedAt", it.decidedAt)
                .put("evidenceCallIds", JSONArray(it.evidenceCallIds))
        } ?: JSONObject.NULL)
        // Each proposal uses the same flattened window layout as the booking itself, which is how
        // the parser reads it back.
        json.put("rescheduleProposals", JSONArray(booking.rescheduleProposals.map {
            windowToJson(it.window)
                .put("id", it.id).put("proposedById", it.proposedById)
                .put("status", it.status).put("createdAt", it.createdAt)
                .put("cancelCutoffAt", it.cancelCutoffAt)
        }))
    }

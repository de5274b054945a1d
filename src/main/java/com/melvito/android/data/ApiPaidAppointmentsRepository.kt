/*
 * Sends paid-appointment actions and meeting joins to the API and saves each one before sending,
 * so an interrupted request can be sent again with the same request id. Each action method runs
 * under actionLock and checks the displayed booking for the signed-in member. It then saves a
 * PendingAppointmentAction in pendingStore under that member's id, and submit posts the path and
 * body built by actionRequest. submit clears the saved action after a verified response, or after
 * a 409 whose code definitiveAppointmentErrors lists. Joins follow the same pattern under
 * joinLock, with attempts kept in joinStore by member and then booking id. Every read re-checks
 * after the network call that the signed-in member has not changed.
 */
package com.melvito.android.data

import com.melvito.android.domain.AppointmentCommand
import com.melvito.android.domain.PaidAppointmentBooking
import com.melvito.android.domain.PendingAppointmentAction
import org.json.JSONObject
import com.melvito.android.domain.AppointmentBookingQuote
import com.melvito.android.domain.AppointmentIntroductionChoice
import com.melvito.android.domain.AppointmentMeetingJoin
import com.melvito.android.domain.AppointmentProductCatalogue
import com.melvito.android.domain.AppointmentReschedule
import com.melvito.android.domain.AppointmentServiceProduct
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.CallJoinGrant
import com.melvito.android.domain.PaidAppointmentList
import com.melvito.android.domain.PaidAppointmentsRepository
import com.melvito.android.domain.PendingAppointmentJoin
import java.net.URI
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.sync.Mutex


/**
 * Returns the booking carried by every non-reserve command. Reserve carries only a quote and fails
 * here, so callers must handle Reserve first, as pendingJson, actionRequest, start and submit do.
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
 * Gives the "kind" label saved with a pending action. pendingFromJson maps each label back, so the
 * two lists must stay in step. DecideReschedule folds its accept flag into the label.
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
 * Saves a Reserve with its quote under "quote" and every other command with its booking under
 * "booking", then adds the extras that kind needs. The owner id is not written, because the object
 * is stored under the member id and pendingFromJson gets it back as who.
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
        // Only these four kinds carry extra fields; Reserve and Accept need nothing beyond the
        // quote or booking.
        when (val command = action.command) {
            is AppointmentCommand.Decline -> put("reason", command.reason)
            is AppointmentCommand.Cancel -> put("reason", command.reason)
            is AppointmentCommand.Reschedule -> put("window", windowToJson(command.window)).put("reason", command.reason)
            is AppointmentCommand.DecideReschedule -> put("proposalId", command.proposalId)
            else -> Unit
        }
    }


/**
 * Rebuilds the action that pendingJson saved. who becomes both the owner and the viewer used to
 * parse the saved booking.
 */
internal fun pendingFromJson(who: String, j: JSONObject): PendingAppointmentAction {
    val kind = j.getString("kind")
    // Every kind except "reserve" has a booking, so the paid!! below is only reached when paid was
    // set. getJSONObject throws if the saved booking is missing.
    val paid = if (kind != "reserve") j.getJSONObject("booking").let {
        paidBookingFromJson(it, who)
    } else null
    // For example, kind "reschedule_accept" with proposalId "p1" becomes DecideReschedule(paid,
    // "p1", true).
    val command = when (kind) {
        "reserve" -> AppointmentCommand.Reserve(appointmentQuoteFromJson(j.getJSONObject("quote")))
        "accept" -> AppointmentCommand.Accept(paid!!)
        "decline" -> AppointmentCommand.Decline(paid!!, j.getString("reason"))
        "cancel" -> AppointmentCommand.Cancel(paid!!, j.getString("reason"))
        "reschedule" -> AppointmentCommand.Reschedule(paid!!, windowFromJson(j.getJSONObject("window")), j.getString("reason"))
        "reschedule_decline", "reschedule_accept" -> AppointmentCommand.DecideReschedule(paid!!, j.getString("proposalId"), kind == "reschedule_accept")
        else -> error("Unsupported saved appointment action.")
    }
    return PendingAppointmentAction(who, j.getString("requestId"), command)
}


/**
 * Builds the relative POST path and JSON body for an action. The body always carries the saved
 * requestId, so a replay from recover sends the same id again. For example, Decline on booking
 * "b1" at version 3 gives "me/paid-appointments/b1/decline" with requestId, expectedVersion 3 and
 * the reason.
 */
internal fun actionRequest(action: PendingAppointmentAction): Pair<String, JSONObject> {
    val command = action.command
    val base = JSONObject().put("requestId", action.requestId)
    // A reservation posts to the collection path and sends only the quote id and terms flag, with
    // no booking version.
    if (command is AppointmentCommand.Reserve) {
        return "me/paid-appointments" to base
            .put("quoteId", command.quote.quoteId)
            .put("termsAccepted", true)
    }
    val booking = commandBooking(command)
    val path = "me/paid-appointments/${booking.id}"
    // Cancel is the only booking command that sends no expectedVersion. DecideReschedule sends
    // termsAccepted only when accepting.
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
 * Lists the error codes that submit treats as final for a command. A 409 with one of these codes
 * deletes the saved action, while any other failure keeps it for recover(). For example, a Cancel
 * rejected with "appointment_closed" is cleared, but one rejected with "appointment_changed" stays
 * saved.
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

/**
 * credentials supplies the signed-in member id. pendingStore and joinStore each hold one JSON
 * document in the session token field. now is the clock used for every expiry check.
 */
class ApiPaidAppointmentsRepository(
  private val api: ApiClient,
  private val credentials: SessionStore,
  private val pendingStore: SessionStore,
  private val joinStore: SessionStore,
  private val now: () -> Instant = Instant::now
) : PaidAppointmentsRepository {
  /**
   * Held by all six actions and by recover, so on this instance a saved action is never started
   * and replayed at the same time.
   */
  private val actionLock = Mutex()
  // Serializes join attempts separately from appointment actions.
  private val joinLock = Mutex()

  /**
   * Called before and after network work so results fetched for one member are not returned after
   * a sign-in change. It throws a 401 ApiException when nobody is signed in.
   */
  private fun owner(): String =
    credentials.readSession()?.memberId ?: throw ApiException("unauthorized", "Please sign in again.", 401)

  /**
   * An absent session reads as an empty document, so callers can always add or remove keys.
   */
  private fun read(store: SessionStore): JSONObject {
    val session = store.readSession() ?: return JSONObject()
    return JSONObject(session.token)
  }

  /**
   * An empty document clears the store instead of writing "{}", for example after the last
   * member's entry is removed.
   */
  private fun write(store: SessionStore, value: JSONObject) = if (value.length() == 0) {
    store.clear()
  } else {
    store.writeSession(StoredSession(value.toString()))
  }

  /**
   * Returns null when nobody is signed in, unlike owner(), which throws.
   */
  override fun pendingAttempt(): PendingAppointmentAction? =
    credentials.readSession()?.memberId?.let { memberId -> pendingFor(memberId) }

  /**
   * Locks on the store object so reads and read-modify-write updates through this repository do
   * not interleave. The document maps each member id to one pendingJson object.
   */
  private fun pendingFor(memberId: String): PendingAppointmentAction? = synchronized(pendingStore) {
    read(pendingStore).optJSONObject(memberId)?.let { pendingFromJson(memberId, it) }
  }

  /**
   * Replaces any entry already saved for that member; start refuses to call this while one exists.
   */
  private fun persist(action: PendingAppointmentAction) = synchronized(pendingStore) {
    write(pendingStore, read(pendingStore).put(action.ownerId, pendingJson(action)))
  }

  /**
   * Removes only this member's entry and leaves other members' saved actions in place.
   */
  private fun clearAction(expectedMemberId: String) = synchronized(pendingStore) {
    val objects = read(pendingStore)
    objects.remove(expectedMemberId)
    write(pendingStore, objects)
  }

  override fun pendingJoin(bookingId: String): PendingAppointmentJoin? =
    credentials.readSession()?.memberId?.let { memberId -> pendingJoinFor(memberId, bookingId) }

  /**
   * joinStore maps each member id to an object that maps booking ids to {requestId, callId,
   * terminalConfirmed}. A missing terminalConfirmed reads as false.
   */
  private fun pendingJoinFor(memberId: String, bookingId: String): PendingAppointmentJoin? =
    synchronized(joinStore) {
      val joins = read(joinStore).optJSONObject(memberId)
      val join = joins?.optJSONObject(bookingId)
      join?.let {
        PendingAppointmentJoin(
          ownerId = memberId,
          bookingId = bookingId,
          requestId = it.getString("requestId"),
          callId = it.nullableString("callId"),
          terminalConfirmed = it.optBoolean("terminalConfirmed")
        )
      }
    }

  /**
   * Merges into the member's map so saved attempts for other bookings survive, and replaces this
   * booking's entry. A null callId is stored as JSONObject.NULL.
   */
  private fun persistJoin(action: PendingAppointmentJoin) = synchronized(joinStore) {
    val objects = read(joinStore)
    val joins = (objects.optJSONObject(action.ownerId) ?: JSONObject())
      .put(
        action.bookingId,
        JSONObject()
          .put("requestId", action.requestId)
          .put("callId", action.callId ?: JSONObject.NULL)
          .put("terminalConfirmed", action.terminalConfirmed)
      )
    write(joinStore, objects.put(action.ownerId, joins))
  }

  /**
   * Takes the two store locks one after the other, not together, and drops the member's saved
   * action and every saved join.
   */
  override fun erasePending(ownerId: String) {
    clearAction(ownerId)
    synchronized(joinStore) {
      val objects = read(joinStore)
      objects.remove(ownerId)
      write(joinStore, objects)
    }
  }

  /**
   * Instant.parse only rejects a malformed evaluatedAt; the original string is kept in the result.
   */
  override suspend fun catalogue(): AppointmentProductCatalogue {
    val expected = owner()
    val envelope = api.obj("GET", "appointments/catalogue")
    Instant.parse(envelope.getString("evaluatedAt"))
    val catalogue = AppointmentProductCatalogue(
      enabled = envelope.getBoolean("enabled"),
      items = envelope.getJSONArray("items").objects().map(::appointmentProductFromJson),
      evaluatedAt = envelope.getString("evaluatedAt")
    )
    // check throws IllegalStateException if a different member signed in while the request ran.
    check(owner() == expected)
    return catalogue
  }

  /**
   * Items are parsed with the member id taken before the request as the viewer.
   */
  override suspend fun bookings(): PaidAppointmentList {
    val expected = owner()
    val envelope = api.obj("GET", "me/paid-appointments")
    Instant.parse(envelope.getString("evaluatedAt"))
    val page = PaidAppointmentList(
      enabled = envelope.getBoolean("enabled"),
      items = envelope.getJSONArray("items").objects().map { paidBookingFromJson(it, expected) },
      evaluatedAt = envelope.getString("evaluatedAt")
    )
    check(owner() == expected)
    return page
  }

  override suspend fun booking(id: String): PaidAppointmentBooking {
    val expected = owner()
    return api.obj("GET", "me/paid-appointments/$id").let { paidBookingFromJson(it, expected) }
      .also {
        // Rejects a response for a booking other than the requested id.
        check(it.id == id)
        check(owner() == expected)
      }
  }

  override suspend fun introductions(): List<AppointmentIntroductionChoice> {
    val expected = owner()
    return api.list("me/introductions").objects().map {
      val profile = it.getJSONObject("profile")
      AppointmentIntroductionChoice(
        id = it.getString("id"),
        profileId = profile.getString("id"),
        name = profile.getString("name"),
        acceptedByMe = it.getBoolean("acceptedByMe"),
        acceptedByOther = it.getBoolean("acceptedByOther"),
        status = it.getString("status")
      )
    }.also { check(owner() == expected) }
  }

  /**
   * The date and zone are parsed only to fail before any request is made; malformed input throws a
   * java.time exception.
   */
  override suspend fun slots(
    introductionId: String,
    date: String,
    timezone: String,
    product: AppointmentServiceProduct
  ): List<AvailabilityWindow> {
    val expected = owner()
    LocalDate.parse(date)
    ZoneId.of(timezone)
    val result = api.request(
      "GET",
      "me/appointments/availability",
      query = mapOf(
        "introductionId" to introductionId,
        "date" to date,
        "timezone" to timezone,
        "durationMinutes" to product.durationMinutes.toString()
      )
    ) as JSONObject
    // One slot that fails product validation or has a different timezone fails the whole call; no
    // slots are filtered out.
    return result.getJSONArray("slots").objects().map(::windowFromJson).onEach {
      validateAppointmentWindow(it, product)
      require(it.timezone == timezone)
    }.also { check(owner() == expected) }
  }

  override suspend fun quote(
    introduction: AppointmentIntroductionChoice,
    product: AppointmentServiceProduct,
    window: AvailabilityWindow
  ): AppointmentBookingQuote {
    val expected = owner()
    // Both members must have accepted the introduction and the product must be active before a
    // quote is requested.
    check(introduction.acceptedByMe && introduction.acceptedByOther && product.active) {
      "Both members must accept the introduction and review an active service."
    }
    validateAppointmentWindow(window, product)
    // The quote response must match the payer, the other member, the introduction, the exact
    // product and the window that were sent. It must also expire after now().
    return windowToJson(window)
      .put("introductionId", introduction.id)
      .put("productId", product.id)
      .put("expectedProductVersion", product.version)
      .let { api.obj("POST", "appointments/quote", it) }
      .let(::appointmentQuoteFromJson)
      .also { quote ->
        check(
          owner() == expected &&
            quote.payerId == expected &&
            quote.otherId == introduction.profileId &&
            quote.introductionId == introduction.id &&
            quote.product == product &&
            sameAppointmentWindow(quote.window, window)
        ) { "The quote differs from your selected participants or service." }
        check(Instant.parse(quote.expiresAt).isAfter(now())) { "This appointment quote has expired." }
      }
  }

  /**
   * Affordability needs availableCredits of at least maximumHoldCredits: 40 available against a 50
   * hold is rejected, while 50 against 50 passes.
   */
  override suspend fun reserve(quote: AppointmentBookingQuote, termsAccepted: Boolean): PaidAppointmentBooking =
    actionLock.withExpectedMember(credentials) { expected ->
      check(
        termsAccepted && quote.payerId == expected && quote.product.active &&
          quote.availableCredits >= quote.maximumHoldCredits &&
          Instant.parse(quote.expiresAt).isAfter(now())
      ) {
        "Review and accept a current affordable appointment quote."
      }
      start(AppointmentCommand.Reserve(quote), expected)
    }

  /**
   * Only the non-paying member may accept, and only while the booking is awaiting acceptance.
   */
  override suspend fun accept(booking: PaidAppointmentBooking, termsAccepted: Boolean): PaidAppointmentBooking =
    actionLock.withExpectedMember(credentials) { expected ->
      check(
        termsAccepted && booking.otherId == expected &&
          booking.state == "awaiting_acceptance"
      ) {
        "Only the other member can explicitly accept these displayed terms."
      }
      start(AppointmentCommand.Accept(booking), expected)
    }

  override suspend fun decline(booking: PaidAppointmentBooking, reason: String): PaidAppointmentBooking =
    actionLock.withExpectedMember(credentials) { expected ->
      check(booking.otherId == expected && booking.state == "awaiting_acceptance")
      start(AppointmentCommand.Decline(booking, plainServiceText(reason, 5, 500)), expected)
    }

  /**
   * Any non-terminal booking may be cancelled; start still requires the caller to be a
   * participant.
   */
  override suspend fun cancel(booking: PaidAppointmentBooking, reason: String): PaidAppointmentBooking =
    actionLock.withExpectedMember(credentials) { expected ->
      check(!booking.terminal)
      start(AppointmentCommand.Cancel(booking, plainServiceText(reason, 5, 500)), expected)
    }

  /**
   * A reschedule is allowed only on a confirmed booking with no call created yet.
   */
  override suspend fun reschedule(
    booking: PaidAppointmentBooking,
    window: AvailabilityWindow,
    reason: String
  ): PaidAppointmentBooking =
    actionLock.withExpectedMember(credentials) { expected ->
      check(booking.state == "confirmed" && booking.meeting.callId == null)
      validateAppointmentWindow(window, booking.product)
      start(AppointmentCommand.Reschedule(booking, window, plainServiceText(reason, 5, 500)), expected)
    }

  /**
   * The proposal must be pending, proposed by the other side, and equal to one in the booking's
   * list. Declining needs no termsAccepted.
   */
  override suspend fun decideReschedule(
    booking: PaidAppointmentBooking,
    proposal: AppointmentReschedule,
    accept: Boolean,
    termsAccepted: Boolean
  ): PaidAppointmentBooking =
    actionLock.withExpectedMember(credentials) { expected ->
      check(proposal.status == "pending" && proposal.proposedById != expected && booking.rescheduleProposals.any { it == proposal })
      check(!accept || termsAccepted) { "Explicitly accept the displayed rescheduled window." }
      start(AppointmentCommand.DecideReschedule(booking, proposal.id, accept), expected)
    }

  /**
   * Shared entry for every new action: it checks the member and booking, saves the action, then
   * submits it.
   */
  private suspend fun start(
    command: AppointmentCommand,
    expected: String
  ): PaidAppointmentBooking {
    check(owner() == expected)
    if (command is AppointmentCommand.Reserve) {
      check(command.quote.payerId == expected)
    } else {
      val displayed = commandBooking(command)
      // The caller must be a participant. The payer's copy must include payerFinance and the other
      // member's copy must not. For example, expected equal to payerId with payerFinance null
      // fails, since that copy was not parsed for this member.
      check(expected in setOf(displayed.payerId, displayed.otherId) &&
        (expected != displayed.payerId || displayed.payerFinance != null) &&
        (expected == displayed.payerId || displayed.payerFinance == null)
      ) { "Reload this booking for the signed-in member." }
    }
    // Only one saved action per member, so a new action never overwrites one that still needs
    // recovery.
    check(pendingFor(expected) == null) { "Recover your previous appointment action first." }
    // This UUID becomes the request id reused by every later replay of the action.
    val action = PendingAppointmentAction(expected, UUID.randomUUID().toString(), command)
    // The action is saved before the network call, so a crash or lost response leaves it available
    // to recover().
    persist(action)
    return submit(action)
  }

  /**
   * Resubmits the saved action with its original request id. It does not repeat start's booking
   * checks.
   */
  override suspend fun recover(): PaidAppointmentBooking = actionLock.withExpectedMember(credentials) { expected ->
    val candidate = pendingFor(expected)
    checkNotNull(candidate) { "No appointment action needs recovery." }
    submit(candidate)
  }

  /**
   * Posts the saved action and verifies the returned booking against it before clearing the saved
   * copy.
   */
  private suspend fun submit(action: PendingAppointmentAction): PaidAppointmentBooking {
    check(owner() == action.ownerId)
    val (path, body) = actionRequest(action)
    try {
      val booking = api.obj("POST", path, body, expectedMemberId = action.ownerId).let {
        paidBookingFromJson(it, action.ownerId)
      }
      val command = action.command
      // A reservation has no booking yet, so the response is matched against the quote's
      // participants, product and introduction.
      if (command is AppointmentCommand.Reserve) {
        check(
          booking.payerId == action.ownerId &&
            booking.otherId == command.quote.otherId &&
            booking.product == command.quote.product &&
            booking.introductionId == command.quote.introductionId
        ) { "The reservation does not match your accepted quote." }
      } else {
        val displayed = commandBooking(command)
        // The version may grow but not go back: with displayed version 3, a returned 4 passes and
        // a returned 2 fails.
        check(
          booking.id == displayed.id && booking.appointmentId == displayed.appointmentId &&
            booking.payerId == displayed.payerId && booking.otherId == displayed.otherId &&
            booking.introductionId == displayed.introductionId &&
            booking.product == displayed.product && booking.version >= displayed.version
        ) { "The returned booking differs from your saved action." }
      }
      check(owner() == action.ownerId)
      // Reached only after every check passes. A failed check throws IllegalStateException, which
      // this catch does not handle, so the action stays saved.
      clearAction(action.ownerId)
      return booking
    } catch (error: ApiException) {
      // Clears the action only if the same member is still signed in and the 409 code is final for
      // this command. Other statuses keep it, and the error is always rethrown.
      if (credentials.readSession()?.memberId == action.ownerId &&
        error.status == 409 && error.code in definitiveAppointmentErrors(action.command)
      ) {
        clearAction(action.ownerId)
      }
      throw error
    }
  }

  /**
   * Joins a booking's meeting, replaying a saved attempt unless a new one is asked for.
   */
  override suspend fun join(booking: PaidAppointmentBooking, newAttempt: Boolean): AppointmentMeetingJoin =
    joinLock.withExpectedMember(credentials) { expected ->
      check(expected in setOf(booking.payerId, booking.otherId))
      // An unfinished saved attempt is replayed by default, so the server sees the same request id
      // again.
      val recovered = pendingJoinFor(expected, booking.id)
      // A fresh attempt needs a joinable meeting in an open state. A replayed attempt skips these
      // checks so an interrupted request can still finish.
      if (recovered == null || newAttempt) {
        check(
          booking.meeting.joinable &&
            booking.state in setOf("confirmed", "in_progress")
        ) {
          "This booking is not currently open for Join."
        }
        // A new attempt needs an earlier one confirmed terminal. With no saved attempt,
        // recovered?.terminalConfirmed is null and newAttempt fails.
        check(!newAttempt || recovered?.terminalConfirmed == true) {
          "Recover the original meeting attempt first."
        }
      }
      // A fresh attempt is saved with no callId before the request, for the same crash reason as
      // actions.
      val attempt = if (recovered == null || newAttempt) {
        PendingAppointmentJoin(
          ownerId = expected,
          bookingId = booking.id,
          requestId = UUID.randomUUID().toString()
        ).also(::persistJoin)
      } else {
        recovered
      }
      val envelope = api.obj(
        "POST",
        "me/paid-appointments/${booking.id}/meeting",
        JSONObject().put("requestId", attempt.requestId),
        expectedMemberId = expected
      )
      val call = callFromJson(envelope.getJSONObject("call"))
      val meeting = requireNotNull(call.appointment) {
        "The server did not return an included appointment meeting."
      }
      // On a replay that already recorded a callId, the server must return that same call.
      check(
        owner() == expected && call.rate.mode == "prepaid_appointment" &&
          meeting.bookingId == booking.id &&
          meeting.appointmentId == booking.appointmentId &&
          Instant.parse(meeting.joinClosesAt) == Instant.parse(booking.meeting.joinClosesAt) &&
          setOf(call.initiatorId, call.recipientId) == setOf(booking.payerId, booking.otherId) &&
          (newAttempt || attempt.callId == null || attempt.callId == call.id)
      ) { "The meeting belongs to another booking, attempt or participants." }
      // optJSONObject yields null for an absent key and for an explicit null, so grant is null in
      // both cases.
      val connection = envelope.optJSONObject("connection")
      val grant = connection?.let {
        val serverUrl = it.getString("serverUrl")
        val provisionedUrl = URI(serverUrl)
        val expiresAt = it.getString("expiresAt")
        // The grant URL must be wss with a host and no user info or fragment. It must expire after
        // now() and no later than joinClosesAt.
        require(
          call.joinable && provisionedUrl.scheme == "wss" && !provisionedUrl.host.isNullOrBlank() &&
            provisionedUrl.userInfo == null && provisionedUrl.fragment == null &&
            Instant.parse(expiresAt).isAfter(now()) &&
            !Instant.parse(expiresAt).isAfter(Instant.parse(meeting.joinClosesAt))
        ) { "The included meeting grant is expired or unsafe." }
        CallJoinGrant(
          serverUrl,
          it.getString("participantToken"),
          it.getString("roomName"),
          expiresAt
        )
      }
      // An explicit null connection is accepted as no grant, but a missing key is rejected. The
      // attempt saved next records the call id and whether the call has ended, which later allows
      // a new attempt.
      require(envelope.has("connection")) { "The meeting provisioning state is missing." }
      // Remember the provisioned call so a later join can be matched against it.
      persistJoin(
        PendingAppointmentJoin(
          ownerId = expected,
          bookingId = booking.id,
          requestId = attempt.requestId,
          callId = call.id,
          terminalConfirmed = !call.active
        )
      )
      // grant is null when the server returned no connection.
      AppointmentMeetingJoin(call, grant)
    }
}

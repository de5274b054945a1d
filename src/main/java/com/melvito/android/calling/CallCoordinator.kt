/*
 * Runs the member's one current call: it loads pricing and quotes, asks the server to start,
 * accept or end calls, joins the call's LiveKit room and registers it as a system call through
 * Android Telecom. User actions enter through public methods that mostly go through
 * launchOperation, which marks the state busy and turns failures into an error message. prepare
 * then sets up a call: it replaces the state, starts a monitor that polls the server every two
 * seconds, and connects media through connectCurrent, which registers the telecom call before
 * connecting the room. Everything shares the _state flow, the room, a set of job handles and the
 * closing flag. finishDevice tears all of it down and end also tells the server, so a new call
 * only starts cleanly after finishDevice has run or prepare has reset closing.
 */
package com.melvito.android.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import android.telecom.DisconnectCause
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallAttributesCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallEndpointCompat
import androidx.core.telecom.CallsManager
import com.melvito.android.data.ApiException
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.PreferencesRepository
import com.melvito.android.domain.AppointmentMeetingJoin
import com.melvito.android.domain.CallCatalogue
import com.melvito.android.domain.CallJoinGrant
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.PlatformEvent
import io.livekit.android.AudioOptions
import io.livekit.android.AudioType
import io.livekit.android.LiveKit
import io.livekit.android.LiveKitOverrides
import io.livekit.android.audio.NoAudioHandler
import io.livekit.android.room.Room
import io.livekit.android.room.track.LocalVideoTrack
import io.livekit.android.room.track.Track
import io.livekit.android.room.track.VideoTrack
import io.livekit.android.util.LoggingLevel
import java.io.IOException
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Delay between polls of the server's view of the call in the monitor that prepare starts, so a
 * call on screen is checked about every two seconds.
 */
const val CALL_STATUS_POLL_INTERVAL_MS = 2_000L
/**
 * Failed polls in a row after which the monitor ends the call with "server_unreachable"; a
 * successful poll resets the count, so with 3 the call ends only after three failures in a row
 * with two-second gaps between them.
 */
const val CALL_STATUS_MAX_CONSECUTIVE_FAILURES = 3

/**
 * Keeps at most one tracked call in _state; appointment code reaches it through the
 * IncludedMeetingMedia methods joinIncluded and stopIncluded instead of the generic admission
 * path.
 */
@Suppress("DEPRECATION")
class CallCoordinator(
    private val context: Context,
    private val repository: CallRepository,
    private val credentials: CredentialStore,
    private val members: MemberRepository,
    private val preferences: PreferencesRepository
) : IncludedMeetingMedia {
    /**
     * SupervisorJob keeps one failing child, such as a poll or the telecom job, from cancelling
     * the others; Main.immediate means the plain var fields below are read and written from
     * coroutines on the main dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Internal rather than private, so code in this module that is handed the coordinator can
     * reach the state.
     */
    internal val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()
    /**
     * The ringing call addressed to this member; refreshIncoming sets it, and accept, decline and
     * clear reset it to null.
     */
    private val _incoming = MutableStateFlow<MemberCall?>(null)
    val incoming: StateFlow<MemberCall?> = _incoming.asStateFlow()
    /**
     * The one-slot buffer lets a single request be emitted without suspending while collectors
     * catch up.
     * With no replay, ids emitted while nothing collects are not kept.
     */
    internal val _open = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openRequests: SharedFlow<String> = _open.asSharedFlow()
    /**
     * Serialises connectCurrent, which both prepare and the monitor can launch; the second holder
     * of the lock finds room non-null and stops, so two rooms are never created for one call.
     */
    private val joinLock = Mutex()
    private val callsManager = CallsManager(context)
    /**
     * Set through setAppForeground; toggleCamera refuses to turn the camera on while it is false.
     */
    internal var appForeground = false
    /**
     * True from finishDevice until the next prepare; while it is set, end and serviceDestroyed do
     * nothing and a telecom failure does not end the call again.
     */
    internal var closing = false
    /**
     * The microphone sent to the room is microphoneEnabled && !systemMuted, so a system mute
     * overrides the member's choice without changing the stored choice.
     */
    internal var systemMuted = false
    /**
     * Handles to the current call's background jobs; finishDevice cancels all of them except
     * terminalBilling, which prepare, reconcileTerminalBilling and clear cancel.
     */
    private var connecting: Job? = null
    private var monitor: Job? = null
    private var roomEvents: Job? = null
    private var stats: Job? = null
    private var telecomJob: Job? = null
    /**
     * Set inside addCall's block once the system call exists; while it is null, activateTelecom,
     * selectEndpoint and the answer in ensureTelecom do nothing.
     */
    private var telecomScope: CallControlScope? = null
    private var terminalBilling: Job? = null

    init {
        // These are global LiveKit settings, so setting them here turns SDK and WebRTC logging off
        // for every room the process creates.
        LiveKit.loggingLevel = LoggingLevel.OFF
        LiveKit.enableWebRTCLogging = false
    }

    /**
     * Non-null only from the moment connectCurrent creates a room until finishDevice releases it;
     * open and clear use it to tell whether media is live.
     */
    var room: Room? = null
        private set

    fun setAppForeground(value: Boolean) {
        appForeground = value
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    /**
     * Appointment calls never raise the ringing notification; other calls do so only when the
     * first value of the member's push preferences has calls turned on.
     */
    private suspend fun notifyIncoming(call: MemberCall) {
        if (call.appointment != null) return
        val preferences = preferences.pushPreferences.first()
        if (preferences.calls) CallNotifications.incoming(context, call.id, call.expiresAt)
    }

    /**
     * True only if every needed permission is granted: audio always, camera unless video is false,
     * so permitted(false) checks RECORD_AUDIO alone.
     */
    internal fun permitted(video: Boolean = true) =
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    // Runs one operation at a time, marking the state busy and reporting failures as the state's error.
    private fun launchOperation(block: suspend () -> Unit): Job = scope.launch {
        // A request made while another operation is busy is dropped, not queued; the returned job
        // simply completes.
        if (_state.value.busy) return@launch
        _state.update { it.copy(error = null, busy = true) }
        try {
            block()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled operation stays cancelled instead of showing
            // up as an error.
            throw e
        } catch (e: Exception) {
            // Any other failure becomes the visible error, with a fixed fallback when the
            // exception has no message.
            _state.update { it.copy(error = e.message ?: "The call could not be completed.") }
        } finally {
            // Cleared in finally so neither a failure nor a cancellation leaves the screen stuck
            // busy.
            _state.update { it.copy(busy = false) }
        }
    }

    /**
     * Opens the pricing terms for a conversation. It refuses while an active call has not ended on
     * this device, then loads the catalogue and the partner name.
     */
    fun request(conversationId: String) = launchOperation {
        if (_state.value.call?.active == true && !_state.value.deviceEnded) {
            throw IllegalStateException("End your current call first.")
        }
        val catalogue = repository.catalogue(conversationId)
        // The partner name is empty when the conversation is not in the member's list.
        val partner = members.conversations().firstOrNull { it.id == conversationId }?.profile?.name.orEmpty()
        // Replaces the whole state, dropping any earlier call. busy stays true because this state
        // replaces the one launchOperation marked busy, and its finally block clears it.
        _state.value = CallUiState(
            partnerName = partner,
            offerConversationId = conversationId,
            catalogue = catalogue,
            busy = true
        )
        // Emitted after the state is set, so the terms screen finds the new catalogue.
        _open.emit("terms")
    }

    /**
     * Fetches a price quote for one rate in the shown catalogue and keeps it only if it matches
     * what the member sees.
     */
    fun quote(rateId: String) = launchOperation {
        val snapshot = _state.value
        // Without an open offer there is nothing to quote, and the operation ends quietly.
        val conversationId = snapshot.offerConversationId ?: return@launchOperation
        // A disabled or missing catalogue and an unknown or inactive rate give the same message.
        val catalogue = snapshot.catalogue?.takeIf(CallCatalogue::enabled)
            ?.items ?: throw IOException("This rate is no longer available.")
        val selected = catalogue.firstOrNull { it.id == rateId && it.active }
            ?: throw IOException("This rate is no longer available.")
        // The old quote is cleared first, so it is not shown while the request runs or after the
        // request fails.
        _state.update { it.copy(quote = null) }
        val quote = try {
            repository.quote(conversationId, rateId, selected.version)
        } catch (error: ApiException) {
            // Pricing errors reload the catalogue before the error is rethrown, so the member sees
            // the message next to the current rates.
            refreshChangedPricing(conversationId, error)
            throw error
        }
        val currentUser = credentials.readSession()
        // The quote must be for this conversation and be paid by the signed-in member, and its
        // rate id, version and active flag must match the displayed rate. A failed check throws
        // IllegalStateException, whose message launchOperation shows.
        check(
            quote.conversationId == conversationId &&
                quote.payerId == currentUser?.memberId &&
                quote.rate.id == rateId &&
                quote.rate.version == selected.version &&
                quote.rate.active
        ) { "The call quote belongs to another account, conversation or displayed rate version." }
        // expiresAt is parsed as an ISO-8601 instant; a past time rejects the quote, and a
        // malformed value throws and is shown as an error.
        check(Instant.parse(quote.expiresAt).isAfter(Instant.now())) {
            "This quote expired. Request a new one."
        }
        // The state may have been replaced while the requests were suspended, for example by
        // clear, so the quote is stored only if the same offer is still open.
        if (_state.value.offerConversationId == conversationId) {
            _state.update { it.copy(quote = quote) }
        }
    }

    // When the server rejects the rate or pricing, drops the stale catalogue and quote
    // for the conversation and reloads its catalogue (null if the reload fails).
    private suspend fun refreshChangedPricing(
        conversationId: String,
        error: ApiException,
    ) {
        // Only these server codes mean the shown pricing is stale; any other error returns without
        // touching the state.
        if (error.code !in setOf("call_rate_changed", "call_rate_ineligible", "call_rate_unavailable", "call_pricing_changed", "call_quote_expired")) return
        // The offerConversationId guard leaves the state alone if another offer has replaced this
        // one.
        _state.update {
            if (it.offerConversationId == conversationId) {
                it.copy(catalogue = null, quote = null)
            } else {
                it
            }
        }
        // If the reload fails the catalogue stays null, so quote then reports the rate as
        // unavailable until request runs again.
        val refreshed = try {
            repository.catalogue(conversationId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        _state.update {
            if (it.offerConversationId == conversationId) {
                it.copy(catalogue = refreshed)
            } else {
                it
            }
        }
    }

    /** Starts a paid or unmetered call from a conversation. */
    fun startOfferedCall(metered: Boolean): Job = launchOperation {
        // Uses the default video=true, so both camera and microphone must be granted even for the
        // unmetered path.
        if (!permitted()) throw IllegalStateException("Camera and microphone permission are required before a call starts.")
        val state = _state.value
        val conversationId = state.offerConversationId ?: return@launchOperation
        if (state.call?.active == true && !state.deviceEnded) throw IllegalStateException("End your current call first.")
        // A metered call must carry a reviewed quote; an unmetered call sends none and needs the
        // catalogue to allow unmetered calling.
        val quote =
            if (metered) {
                val current = state.quote ?: throw IOException("Review a current call quote first.")
                // Checked again here because the quote may have expired, or the session may have
                // changed, since quote stored it.
                val termsAreCurrent =
                    current.conversationId == conversationId &&
                        current.payerId == credentials.readSession()?.memberId &&
                        Instant.parse(current.expiresAt).isAfter(Instant.now())
                if (!termsAreCurrent) throw IllegalStateException("This quote expired. Request a new one.")
                // For example, 40 available credits against a maximum hold of 60 refuses the call
                // before the server is asked.
                if (current.availableCredits < current.maximumHoldCredits) {
                    throw IllegalStateException("There are not enough spending credits for this maximum hold.")
                }
                current
            } else {
                if (state.catalogue?.unmeteredEnabled != true) throw IllegalStateException("Unmetered calling is not available.")
                null
            }
        val call = try {
            // quoteId is null for unmetered calls.
            repository.request(conversationId, quote?.quoteId)
        } catch (caught: ApiException) { refreshChangedPricing(conversationId, caught); throw caught }
        // The server's rate must match what the member chose: metered needs a non-null
        // creditsPerMinute equal to the quote's, unmetered is accepted only if unmetered was
        // chosen, and any other mode is rejected.
        val returnedTermsMatch =
            when (call.rate.mode) {
                "metered" -> metered &&
                    call.rate.creditsPerMinute != null &&
                    call.rate.creditsPerMinute == quote?.rate?.creditsPerMinute
                "unmetered" -> !metered
                else -> false
            }
        if (!returnedTermsMatch) {
            // Ending the call is best effort; a failure there is ignored so the mismatch error
            // still reaches the member.
            runCatching { repository.end(call.id, "terms_mismatch") }
            throw IOException("The returned call terms differ from your approval.")
        }
        // For metered calls the server's reservation is compared field by field with the approved
        // quote; any difference or failure ends the call as "terms_unverified" and rethrows.
        if (quote != null) try {
            // No reservation at all counts as one that differs.
            val reserved = repository.billing(call.id)
            if (reserved?.rate != quote.rate ||
                reserved.payerId != quote.payerId ||
                reserved.recipientId != quote.recipientId ||
                reserved.maximumHoldCredits != quote.maximumHoldCredits
            ) throw IllegalStateException("The reserved call terms differ from your approval.")
        } catch (caught: CancellationException) {
            throw caught
        } catch (caught: Exception) {
            runCatching { repository.end(call.id, "terms_unverified") }
            throw caught
        }
        // A call that is already active goes straight to media through prepare; otherwise the
        // state shows it waiting, with its billing loaded.
        if (call.active) prepare(call)
        else {
            _state.value =
                CallUiState(
                    call = call,
                    partnerName = partner(call),
                    waiting = true,
                )
            refreshBilling(call)
        }
        // Emitted in both cases so the call screen opens.
        _open.emit(call.id)
    }

    suspend fun history(): List<MemberCall> = repository.calls()

    /**
     * Shows a call's details without touching media; opening the same call again only refreshes
     * it.
     */
    fun open(id: String): Job = launchOperation {
        // Another call may only be opened when no room is live and the current call is inactive or ended on this device.
        if (_state.value.call?.id != id && !(room == null && (_state.value.call?.active != true || _state.value.deviceEnded))) {
            error("Return to or end your current call first.")
        }
        val call = repository.get(id)
        val partner = partner(call)
        // For the call already tracked, the record and name are updated and the media fields are
        // kept; any other call replaces the state and is marked current.
        if (_state.value.call?.id == id) {
            _state.update {
                it.copy(
                    call = call,
                    partnerName = partner,
                )
            }
        } else {
            _state.value = CallUiState(
                call = call,
                partnerName = partner,
                current = true,
            )
        }
        // Billing is loaded only for metered calls, because refreshBilling returns early for the
        // rest.
        refreshBilling(call)
        _open.emit(id)
    }

    /**
     * Reconnects media to a joinable call that is not an appointment; appointment calls need
     * joinIncluded, because prepare requires a grant exactly when the call has an appointment.
     */
    fun resume(id: String): Job = launchOperation {
        if (!permitted()) error("Camera and microphone permission are required.")
        val call = repository.get(id)
        if (call.appointment != null) error("Return to the scheduled appointment and explicitly Join.")
        if (!call.joinable) error("This call is no longer available.")
        prepare(call)
    }

    /**
     * Answers a ringing call after checking that the terms the member reviewed are still the
     * server's.
     */
    fun accept(id: String): Job = launchOperation {
        if (!permitted()) throw IOException("Camera and microphone permission are required to answer.")
        val ringing = repository.get(id)
        if (ringing.appointment != null) error("Scheduled meetings require their separate explicit Join action.")
        if (ringing.status != "ringing") error("This call is no longer ringing.")
        // For metered calls, the reviewed billing must be for this call with this member as
        // recipient, and the server's current rate and earningsConfigured must equal the reviewed
        // ones. When earnings are configured, the reviewed own terms must be loaded for this call
        // and equal a fresh copy.
        val termsVersion = if (ringing.rate.mode == "metered") {
            val reviewed = _state.value.billing
            if (reviewed?.callId != id || reviewed.recipientId != credentials.readSession()?.memberId) {
                error("Review the current credit-call terms before answering.")
            }
            val current = repository.billing(id)
            if (current?.rate != reviewed.rate || current.earningsConfigured != reviewed.earningsConfigured) {
                error("The call terms changed. Open the call again to review them.")
            }
            if (current.earningsConfigured) {
                val earnings = _state.value.ownEarningTerms
                if (earnings?.callId != id || _state.value.earningTermsUnavailable) {
                    error("Review your current conditional earning terms before answering.")
                }
                val freshEarnings = repository.ownEarningTerms(id)
                if (freshEarnings != earnings) {
                    error("Your conditional earning terms changed. Review them again before answering.")
                }
            }
            // The reviewed rate version goes with the accept request; unmetered calls send null.
            current.rate.version
        } else null
        val answered = repository.accept(id, termsVersion)
        // The ring is cleared only after the server accepts, so a failed accept leaves the
        // incoming call visible.
        _incoming.value = null
        CallNotifications.dismissIncoming(context)
        prepare(answered)
        _open.emit(id)
    }

    fun decline(id: String) = launchOperation {
        val call = repository.decline(id)
        _incoming.value = null; CallNotifications.dismissIncoming(context)
        // The tracked state changes only when the declined call is the one on screen.
        if (_state.value.call?.id == id) _state.update { it.copy(call = call) }
    }

    /**
     * Falls back to a fixed name when the call's conversation is not in the member's list.
     */
    internal suspend fun partner(call: MemberCall) = members.conversations().firstOrNull { it.id == call.conversationId }?.profile?.name ?: "Orchid Link call"

    override suspend fun joinIncluded(result: AppointmentMeetingJoin, camera: Boolean) {
        // Switches to Main.immediate so state and job fields are touched on the main dispatcher
        // whatever the caller's dispatcher.
        withContext(Dispatchers.Main.immediate) {
            joinIncludedCall(result, camera)
        }
    }

    override suspend fun stopIncluded(bookingId: String) {
        // Releases the device only when the tracked call belongs to that booking; finishDevice
        // does not tell the server.
        if (_state.value.call?.appointment?.bookingId == bookingId) finishDevice()
    }

    /**
     * Sets up media for a call: it replaces the state, starts the status monitor and connects at
     * once if the call is joinable.
     */
    internal suspend fun prepare(
        call: MemberCall,
        includedGrant: CallJoinGrant? = null,
        camera: Boolean = true,
        knownPartner: String? = null
    ) {
        // Appointment calls must bring a grant and other calls must not; resume, for example,
        // passes none and therefore refuses appointment calls earlier.
        check((call.appointment != null) == (includedGrant != null)) {
            "Included meetings cannot use generic call admission."
        }
        // Resets closing so end and finishDevice work again for this call, and stops any billing
        // poll left over from the previous call.
        closing = false; terminalBilling?.cancel()
        val name = knownPartner ?: partner(call)
        val previous = _state.value
        val session = credentials.readSession()
        // Carried over from the state being replaced, using the signed-in member's id, before that
        // state is overwritten.
        val reviewedTerms = reviewedTermsForMedia(previous, call, session?.memberId)
        _state.value = CallUiState(
            call = call,
            partnerName = name,
            cameraEnabled = camera,
            reviewedTermsForMedia = reviewedTerms
        )
        // The foreground service starts before media, with the chosen camera flag.
        CallForegroundService.start(context, cameraEnabled = camera)
        // Any earlier monitor is cancelled so that only one loop polls.
        monitor?.cancel()
        // Polls the server's view of this call while it is still the one on screen.
        monitor = scope.launch {
            var consecutiveFailures = 0
            // The loop stops once another call is tracked or the device has ended this one.
            while (isActive && _state.value.call?.id == call.id && !_state.value.deviceEnded) {
                try {
                    val latest = repository.get(call.id)
                    consecutiveFailures = 0
                    recordAuthoritativeCall(latest)
                    refreshBilling(latest)
                    // A call the server has ended starts billing reconciliation and then releases
                    // the device; the server is not told, since it already ended the call.
                    if (!latest.active) {
                        reconcileTerminalBilling(latest)
                        finishDevice()
                        return@launch
                    }
                    // Covers calls that were not joinable when prepare ran, for example an
                    // outgoing call waiting to be answered: once the server reports it joinable,
                    // media connects here.
                    if (latest.appointment == null && latest.joinable && room == null && connecting?.isActive != true) {
                        connectCurrent()
                    }
                    // The system call is set active only when both the server and the SDK report
                    // the call as connected.
                    if (latest.status == "connected" && _state.value.sdkState == "connected") {
                        activateTelecom()
                    }
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    consecutiveFailures++
                    _state.update { it.copy(statusMessage = "Call status is temporarily unavailable.") }
                    // With the limit at 3, the third failure in a row ends the call as unreachable
                    // and stops the loop.
                    if (consecutiveFailures >= CALL_STATUS_MAX_CONSECUTIVE_FAILURES) {
                        end("server_unreachable")
                        return@launch
                    }
                }
                delay(CALL_STATUS_POLL_INTERVAL_MS)
            }
        }
        // A call that is not joinable yet is left for the monitor to connect later.
        if (call.joinable) connectCurrent(includedGrant)
    }

    /**
     * Does nothing for unmetered calls; errors are swallowed and leave the previous billing in
     * place.
     */
    private suspend fun refreshBilling(call: MemberCall) {
        if (call.rate.mode != "metered") {
            return
        }
        try {
            // No billing leaves the previous one in place, as a failure does.
            val billing = repository.billing(call.id) ?: return
            // The result is dropped if another call has replaced this one in the meantime.
            if (_state.value.call?.id != call.id) {
                return
            }
            _state.update { it.copy(billing = billing) }
            // Only the recipient of a ringing metered call with earnings configured loads their
            // own earning terms, and only once per call.
            if (billing.earningsConfigured && billing.recipientId == credentials.readSession()?.memberId && call.status == "ringing") {
                if (_state.value.ownEarningTerms?.callId != call.id) {
                    loadOwnEarningTerms(call.id)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
    }

    /**
     * Retries loading the recipient's own earning terms after a failure.
     */
    fun retryOwnEarningTerms(): Job =
        launchOperation {
            val call = _state.value.call ?: return@launchOperation
            val billing = _state.value.billing
            // Allowed only for the recipient of a ringing call whose billing has earnings
            // configured.
            check(
                call.status == "ringing" && billing?.earningsConfigured == true &&
                    billing.recipientId == credentials.readSession()?.memberId
            )
            loadOwnEarningTerms(call.id)
        }

    private suspend fun loadOwnEarningTerms(callId: String) {
        // The member is captured before the request, and the result is stored only if the same
        // call and the same signed-in member are still current, so a sign-out or a call switch
        // during the request drops it.
        val actor = credentials.readSession()?.memberId
        try {
            val terms = repository.ownEarningTerms(callId)
            if (_state.value.call?.id == callId && credentials.readSession()?.memberId == actor) {
                _state.update { it.copy(ownEarningTerms = terms, earningTermsUnavailable = false) }
            }
            // Success returns here and skips marking the terms unavailable.
            return
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        // After a failure the terms are marked unavailable, which accept treats as not reviewed.
        if (_state.value.call?.id == callId) {
            _state.update { it.copy(ownEarningTerms = null, earningTermsUnavailable = true) }
        }
    }

    /**
     * Polls the billing of an ended metered call until it is settled; active or unmetered calls
     * return at once.
     */
    private fun reconcileTerminalBilling(call: MemberCall) {
        if (call.active || call.rate.mode != "metered") {
            return
        }
        terminalBilling?.cancel()
        val actor = credentials.readSession()?.memberId
        // Poll the ended call's billing until it is settled, up to six attempts.
        terminalBilling = scope.launch {
            // Up to six refreshes with two-second gaps and no delay after the last, so about ten
            // seconds of waiting plus request time; the loop stops early if the call or the member
            // changes.
            repeat(6) { attempt ->
                if (_state.value.call?.id != call.id || credentials.readSession()?.memberId != actor) {
                    return@launch
                }
                refreshBilling(call)
                // Stops as soon as this call's billing reports settled.
                if (_state.value.billing?.callId == call.id && _state.value.billing?.state == "settled") {
                    return@launch
                }
                if (attempt < 5) {
                    delay(2_000)
                }
            }
        }
    }

    /**
     * Joins the tracked call's media room in a job stored in connecting, under joinLock.
     */
    private fun connectCurrent(includedGrant: CallJoinGrant? = null) {
        val call = _state.value.call ?: return
        connecting = scope.launch {
            joinLock.withLock {
                // Checked again inside the lock, because another connect may have finished or the
                // call may have ended while this one waited.
                if (room != null || _state.value.deviceEnded || _state.value.call?.id != call.id) return@withLock
                try {
                    val latest = repository.get(call.id)
                    check(latest.joinable) { "This call is no longer available to join." }
                    // Appointment calls must be joined with the grant handed in by the caller.
                    val grant = if (latest.appointment != null) {
                        requireNotNull(includedGrant) { "Explicit appointment Join is required." }
                    } else {
                        repository.joinGrant(call.id)
                    }
                    // The call may have ended or changed while the grant was being fetched.
                    if (_state.value.deviceEnded || _state.value.call?.id != call.id) return@withLock
                    require(grant.serverUrl.startsWith("wss://")) { "Calls require a secure connection." }
                    // An appointment grant must not have expired and must not outlive the
                    // appointment's joinClosesAt; for example, a grant expiring after the join
                    // window closes is rejected.
                    latest.appointment?.let { appointment ->
                        check(
                            Instant.parse(grant.expiresAt).isAfter(Instant.now()) &&
                                !Instant.parse(grant.expiresAt).isAfter(Instant.parse(appointment.joinClosesAt))
                        ) { "The included meeting grant expired." }
                    }
                    // The system call is registered before the room is created; ensureTelecom
                    // waits up to 15 seconds for it.
                    ensureTelecom(latest)
                    val newRoom = LiveKit.create(
                        context,
                        overrides = LiveKitOverrides(
                            audioOptions = AudioOptions(
                                AudioType.CallAudioType(),
                                NoAudioHandler(),
                                null,
                                null,
                                false,
                                null,
                                true,
                            ),
                        ),
                    )
                    // The room is stored before connect, so finishDevice can release it if
                    // connecting fails or is cancelled.
                    room = newRoom
                    // Room events are collected from before connect, so early events are not
                    // missed.
                    roomEvents = scope.launch {
                        collectRoomEvents(newRoom, this@CallCoordinator)
                    }
                    _state.update { it.copy(sdkState = "connecting") }
                    newRoom.connect(grant.serverUrl, grant.participantToken)
                    // The microphone applies the system mute as well as the member's choice.
                    newRoom.localParticipant.setMicrophoneEnabled(_state.value.microphoneEnabled && !systemMuted)
                    newRoom.localParticipant.setCameraEnabled(_state.value.cameraEnabled)
                    updateTracks()
                    // Stats polling starts only after a successful connect.
                    stats = scope.launch {
                        pollSubscriberStats(this, this@CallCoordinator, newRoom)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // The error is shown, then end releases the device and reports "media_failed"
                    // to the server.
                    _state.update { it.copy(error = e.message ?: "Unable to connect media.") }
                    end("media_failed")
                }
            }
        }
    }

    private suspend fun ensureTelecom(call: MemberCall) {
        // Completed with the call's scope when addCall's block runs, or with the error if
        // registration fails.
        val ready = CompletableDeferred<CallControlScope>()
        // Baseline and video calling capabilities.
        callsManager.registerAppWithTelecom(3)
        // A call is incoming only when it is not an appointment and this member is its recipient;
        // appointment calls are always registered as outgoing.
        val isIncomingCall =
            call.appointment == null && call.recipientId == credentials.readSession()?.memberId
        val direction =
            if (isIncomingCall) {
                CallAttributesCompat.DIRECTION_INCOMING
            } else {
                CallAttributesCompat.DIRECTION_OUTGOING
            }
        val type = if (_state.value.cameraEnabled) CallAttributesCompat.CALL_TYPE_VIDEO_CALL else CallAttributesCompat.CALL_TYPE_AUDIO_CALL
        val attributes = CallAttributesCompat(
            displayName = _state.value.partnerName,
            address = Uri.parse("ttm-call:${call.id}"),
            direction = direction,
            callType = type,
            callCapabilities = CallAttributesCompat.SUPPORTS_SET_INACTIVE
        )
        // addCall suspends for as long as the system call lives, so it runs in its own job, which
        // finishDevice cancels.
        telecomJob = scope.launch {
            try {
                // The system answering needs nothing more, a system hangup ends the call, and
                // holding or resuming it turns the microphone off or back to the member's choice.
                callsManager.addCall(
                    attributes,
                    { onTelecomAnswer(it) },
                    { onTelecomHangup(this@CallCoordinator, it) },
                    { applyMicrophoneForTelecom(this@CallCoordinator) },
                    { disableMicrophone(this@CallCoordinator) }
                ) {
                    telecomScope = this
                    ready.complete(this)
                    CallForegroundService.start(context, _state.value.cameraEnabled)
                    launch { collectMicrophoneMute(this@addCall) }
                    // The endpoint list and the current audio endpoint follow the system call.
                    launch { collectAvailableEndpoints(this@addCall) }
                    launch { collectCallEndpoint(this@CallCoordinator) }
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                // A registration failure fails the wait and ends the call, unless the device is
                // already closing.
                if (!ready.isCompleted) ready.completeExceptionally(error)
                if (!closing) end("system_call_failed")
            }
        }
        // Waits at most 15 seconds for the system call to be ready.
        withTimeout(15_000) { awaitReadyScope(ready) }
        // The member already accepted in the app, so an incoming system call is answered at once
        // with the same call type.
        if (isIncomingCall) telecomScope?.answer(type)
    }

    private suspend fun activateTelecom() {
        telecomScope?.setActive()
    }

    /**
     * Reads the room's tracks into the state; with no room it does nothing.
     */
    internal fun updateTracks() {
        val current = room ?: return
        _state.update { state ->
            val localVideo = if (state.cameraEnabled) {
                current.localParticipant.getTrackPublication(Track.Source.CAMERA)?.track as? VideoTrack
            } else {
                null
            }
            // Takes the first unmuted remote video track across all participants; remotePresent is
            // true with any participant, even one without video.
            val remoteVideo = current.remoteParticipants.values
                .flatMap { participant -> participant.videoTrackPublications }
                .firstNotNullOfOrNull { (publication, track) ->
                    track.takeUnless { publication.muted } as? VideoTrack
                }
            state.copy(
                localVideo = localVideo,
                remoteVideo = remoteVideo,
                remotePresent = current.remoteParticipants.isNotEmpty()
            )
        }
    }

    /**
     * Re-applies the effective microphone state to the room; with no room it does nothing.
     */
    internal suspend fun applyMicrophone() {
        val enabled = _state.value.microphoneEnabled && !systemMuted
        room?.localParticipant?.setMicrophoneEnabled(enabled)
    }

    fun toggleMicrophone(): Job = launchOperation {
        // The stored choice flips even while the system mute is on; the room gets the combined
        // value.
        val next = !_state.value.microphoneEnabled
        room?.localParticipant?.setMicrophoneEnabled(next && !systemMuted)
        _state.update { state -> state.copy(microphoneEnabled = next) }
    }

    fun toggleCamera(): Job = launchOperation {
        val enabled = !_state.value.cameraEnabled
        // Turning the camera off is always allowed; turning it on needs the app in the foreground
        // and camera permission.
        check(!enabled || (appForeground && permitted(true))) { "Grant camera permission while the app is visible." }
        // The foreground service is restarted with the new camera flag before the track changes.
        CallForegroundService.start(context, enabled)
        try {
            room?.localParticipant?.setCameraEnabled(enabled)
            _state.update { it.copy(cameraEnabled = enabled) }
            updateTracks()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Put the foreground service back in line with the camera state that is still in effect.
            if (!closing) {
                runCatching { CallForegroundService.start(context, _state.value.cameraEnabled) }
            }
            throw e
        }
    }

    fun switchCamera(): Job = launchOperation {
        // Does nothing when there is no local camera track.
        val track = room?.localParticipant?.getTrackPublication(Track.Source.CAMERA)?.track as? LocalVideoTrack
        track?.switchCamera()
    }

    fun selectEndpoint(endpoint: CallEndpointCompat): Job = launchOperation {
        telecomScope?.requestEndpointChange(endpoint)
    }

    /**
     * Releases the device first, then tells the server the call ended with the given reason.
     */
    fun end(reason: String = "user_ended"): Job = scope.launch {
        val call = _state.value.call ?: return@launch
        // closing keeps a second end, for example the monitor's and the user's at once, from
        // repeating the teardown.
        if (closing) return@launch
        // The device is released before the server is told, so media stops even when the server is
        // unreachable.
        finishDevice()
        try {
            val ended = repository.end(call.id, reason)
            _state.update { it.copy(call = ended, statusMessage = null) }
            refreshBilling(ended)
            reconcileTerminalBilling(ended)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the server request fails, a call still marked active shows that it is waiting for
            // confirmation, and an ended call clears the message.
            _state.update { state ->
                val current = state.call
                if (current != null && current.id == call.id) {
                    state.copy(
                        statusMessage = if (current.active) "Ended on this device. Waiting for server confirmation." else null,
                    )
                } else {
                    state
                }
            }
        }
    }

    internal suspend fun finishDevice() {
        // Runs to completion even when the caller is cancelled, so the device is always released.
        withContext(NonCancellable) {
            // closing makes teardown run once; prepare resets it for the next call.
            if (closing) return@withContext
            closing = true
            monitor?.cancel()
            stats?.cancel()
            connecting?.cancel()
            roomEvents?.cancel()
            // Disconnects before releasing, then drops the reference so later connects create a
            // fresh room.
            room?.disconnect()
            room?.release()
            room = null
            // The system call is disconnected as a local hangup; failures here are ignored so
            // teardown goes on.
            runCatching { telecomScope?.disconnect(DisconnectCause(DisconnectCause.LOCAL)) }
            telecomScope = null
            telecomJob?.cancel()
            _state.update {
                it.copy(
                    sdkState = "disconnected",
                    localVideo = null,
                    remoteVideo = null,
                    remotePresent = false,
                    quality = "unknown",
                    deviceEnded = true,
                )
            }
            CallForegroundService.stop(context)
        }
    }

    /**
     * Ends the call with "service_stopped" when the service goes away while the device is not
     * already closing.
     */
    fun serviceDestroyed() { if (!closing) end("service_stopped") }

    /**
     * Replaces the tracked call with the server's copy only when the ids match; the error is
     * cleared once the server says the call is no longer active.
     */
    internal fun recordAuthoritativeCall(call: MemberCall) {
        _state.update {
            if (it.call?.id == call.id) it.copy(
                call = call,
                error = if (call.active) it.error else null,
            ) else it
        }
    }

    /**
     * Hands each platform event to handlePlatformEvent on the coordinator's scope.
     */
    fun receiveEvent(event: PlatformEvent) = scope.launch { handlePlatformEvent(event, this@CallCoordinator) }
    fun refreshIncoming() = scope.launch {
        // Failures of the whole refresh are caught, so a failed refresh leaves the ringing state
        // as it was.
        runCatching {
            val calls = repository.calls()
            val session = credentials.readSession()
            // A ringing call here is one that is not an appointment, is addressed to this member,
            // has status "ringing" and has not expired; the first match in server order wins.
            val ringing = calls.firstOrNull {
                it.appointment == null && it.recipientId == session?.memberId && it.status == "ringing" &&
                    Instant.parse(it.expiresAt).isAfter(Instant.now())
            }
            _incoming.value = ringing
            // With no ringing call, any leftover incoming notification is dismissed.
            if (ringing != null) notifyIncoming(ringing) else CallNotifications.dismissIncoming(context)

            // Sync the tracked call with the server's copy; an ended call releases the device.
            calls.firstOrNull { it.id == _state.value.call?.id }?.let { authority ->
                recordAuthoritativeCall(authority)
                // A tracked call the server has ended releases the device here as well as in the
                // monitor.
                if (!authority.active) {
                    reconcileTerminalBilling(authority)
                    finishDevice()
                }
            }
            // Pick up an outgoing call this member still has active.
            if (_state.value.call?.active != true) {
                calls.firstOrNull { it.appointment == null && it.initiatorId == session?.memberId && it.active }?.let {
                    // Replaces the whole state with that call and its partner name.
                    _state.value = CallUiState(it, partner(it))
                    refreshBilling(it)
                }
            }
        }
    }
    /**
     * Resets the coordinator, for example on sign-out.
     */
    fun clear() = scope.launch {
        // The device counts as held while a room, a connect or monitor job, or a system call
        // exists.
        val holdsDevice = room != null || connecting?.isActive == true || monitor?.isActive == true ||
            telecomScope != null
        val call = _state.value.call
        // An active call is ended with "signed_out" and waited on, so the server is told before
        // the state is reset; otherwise only the device is released.
        if (holdsDevice && call?.active == true && !_state.value.deviceEnded) end("signed_out").join()
        else finishDevice()
        terminalBilling?.cancel(); _incoming.value = null; CallNotifications.dismissIncoming(context)
        // The state goes back to its defaults only after teardown, so nothing reads a half-cleared
        // call.
        _state.value = CallUiState()
    }
}

package com.melvito.android.calling

import android.content.Context
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.AppointmentMeetingJoin
import com.melvito.android.domain.CallJoinGrant
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.MemberRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

const val CALL_STATUS_POLL_INTERVAL_MS = 2_000L
const val CALL_STATUS_MAX_CONSECUTIVE_FAILURES = 3

class CallCoordinator(private val context: Context, private val repository: CallRepository, private val credentials: CredentialStore, private val members: MemberRepository) : IncludedMeetingMedia {
    private var closing = false
    private var connecting: Job? = null
    private var monitor: Job? = null
    private var terminalBilling: Job? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state
    private val _incoming = MutableStateFlow<MemberCall?>(null)

    fun decline(id: String) = launchOperation {
        val call = repository.decline(id)
        _incoming.value = null; CallNotifications.dismissIncoming(context)
        if (_state.value.call?.id == id) _state.update { it.copy(call = call) }
    }

    private suspend fun partner(call: MemberCall) = members.conversations().firstOrNull { it.id == call.conversationId }?.profile?.name ?: "Orchid Link call"

    override suspend fun joinIncluded(result: AppointmentMeetingJoin, camera: Boolean) {
        withContext(Dispatchers.Main.immediate) {
            joinIncludedBooking(result, context, camera)
        }
    }

    override suspend fun stopIncluded(bookingId: String) {
        if (_state.value.call?.appointment?.bookingId == bookingId) finishDevice()
    }

    private suspend fun prepare(
        call: MemberCall,
        includedGrant: CallJoinGrant? = null,
        camera: Boolean = true,
        knownPartner: String? = null
    ) {
        // Appointment calls must arrive with a join grant and other calls without one; any
        // mismatch throws IllegalStateException before state is touched.
        check((call.appointment != null) == (includedGrant != null)) {
            "Included meetings cannot use generic call admission."
        }
        // Clears leftovers from a previous call so the terminal billing job of that call cannot
        // act on this one.
        closing = false; terminalBilling?.cancel()
        val name = knownPartner ?: partner(call)
        val previous = _state.value
        val session = credentials.readSession()
        val reviewedTerms = reviewedTermsForMedia(previous, call, session?.memberId)
        _state.value = CallUiState(
            call = call,
            partnerName = name,
            cameraEnabled = camera,
            reviewedNextTermsMedia = reviewedTerms
        )
        CallForegroundService.start(context, cameraEnabled = camera)
        // Only one poller may run; a stale one would keep reporting an older call.
        monitor?.cancel()
        // Polls the server's view of this call while it is still the one on screen.
        monitor = scope.launch {
            var consecutiveFailures = 0
            // Stops by itself once another call replaces this one on screen or the device side has
            // ended.
            while (isActive && _state.value.call?.id == call.id && !_state.value.deviceEnded) {
                try {
                    val latest = repository.get(call.id)
                    // Only failures in a row count; one success resets the counter.
                    consecutiveFailures = 0
                    recordAuthoritativeCall(latest)
                    refreshBilling(latest)
                    if (!latest.active) {
                        // Billing is reconciled before teardown, while the call is still the
                        // current state.
                        reconcileTerminalBilling(latest)
                        finishDevice()
                        return@launch
                    }
                    // Appointment calls connect only through their grant below; the room and
                    // pending-job checks prevent a second connection.
                    if (latest.appointment == null && latest.joinable && room == null && connecting?.isActive != true) {
                        connectCurrent()
                    }
                    if (latest.status == "connected" && _state.value.sdkState == "connected") {
                        activateTelecom()
                    }
                } catch (error: CancellationException) {
                    // Rethrown so cancelling the monitor ends the loop instead of counting as a
                    // failure.
                    throw error
                } catch (_: Exception) {
                    consecutiveFailures++
                    _state.update { it.copy(statusMessage = "Call status is temporarily unavailable.") }
                    // With the 2 s delay, three straight failures end the call roughly 4 s after
                    // the first.
                    if (consecutiveFailures >= CALL_STATUS_MAX_CONSECUTIVE_FAILURES) {
                        end("server_unreachable")
                        return@launch
                    }
                }
                delay(CALL_STATUS_POLL_INTERVAL_MS)
            }
        }
        if (call.joinable) connectCurrent(includedGrant)
    }
}

package com.melvito.android.calling

import android.content.Context
import androidx.core.telecom.CallControlScope
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.PlatformEvent
import io.livekit.android.room.Room
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

@Suppress("DEPRECATION")
class CallCoordinator(
    private val context: Context,
    private val repository: CallRepository,
    private val credentials: CredentialStore
) : IncludedMeetingMedia {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var room: Room? = null
    private var connecting: Job? = null
    private var monitor: Job? = null
    private var telecomScope: CallControlScope? = null
    private var terminalBilling: Job? = null
    private var closing = false
    private val _state = MutableStateFlow(CallUiState())
    private val _incoming = MutableStateFlow<MemberCall?>(null)

    /**
     * The closing flag keeps a second end from running while one is underway.
     */
    fun serviceDestroyed() { if (!closing) end("service_stopped") }

    internal fun recordAuthoritativeCall(call: MemberCall) {
        _state.update {
            // Only the tracked call is replaced; its error is kept while the call stays active and
            // cleared once it is not.
            if (it.call?.id == call.id) it.copy(
                call = call,
                error = if (call.active) it.error else null,
            ) else it
        }
    }

    fun receiveEvent(event: PlatformEvent) = scope.launch { handlePlatformEvent(event, this@CallCoordinator) }
    fun refreshIncoming() = scope.launch {
        // Any failure here, including a malformed expiresAt that Instant.parse rejects, abandons
        // the whole refresh and leaves state unchanged.
        runCatching {
            val calls = repository.calls()
            val session = credentials.readSession()
            val ringing = calls.firstOrNull {
                it.appointment == null && it.recipientId == session?.memberId && it.status == "ringing" &&
                    Instant.parse(it.expiresAt).isAfter(Instant.now())
            }
            _incoming.value = ringing
            if (ringing != null) notifyIncoming(ringing) else CallNotifications.dismissIncoming(context)

            // Sync the tracked call with the server's copy; an ended call releases the device.
            calls.firstOrNull { it.id == _state.value.call?.id }?.let { authority ->
                recordAuthoritativeCall(authority)
                if (!authority.active) {
                    reconcileTerminalBilling(authority)
                    finishDevice()
                }
            }
            // Pick up an outgoing call this member still has active.
            if (_state.value.call?.active != true) {
                calls.firstOrNull { it.appointment == null && it.initiatorId == session?.memberId && it.active }?.let {
                    _state.value = CallUiState(it, partner(it))
                    refreshBilling(it)
                }
            }
        }
    }
    fun clear() = scope.launch {
        val holdsDevice = room != null || connecting?.isActive == true || monitor?.isActive == true ||
            telecomScope != null
        val session = _state.value.call
        // When a live call still holds the device, end it as signed out and wait for that to
        // finish, so the reset below cannot race it; otherwise only the device is released.
        if (holdsDevice && session?.active == true && !_state.value.deviceEnded) end("signed_out").join()
        else finishDevice()
        terminalBilling?.cancel(); _incoming.value = null; CallNotifications.dismissIncoming(context)
        _state.value = CallUiState()
    }
}

package com.melvito.android.calling

import android.content.Context
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import io.livekit.android.room.Room
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class CallCoordinator(
    private val context: Context,
    private val repository: CallRepository,
    private val credentials: CredentialStore,
) : IncludedMeetingMedia {
    var room: Room? = null
        private set
    private val _state = MutableStateFlow(CallUiState())
    private val _incoming = MutableStateFlow<MemberCall?>(null)
    /**
     * With no replay, ids emitted while nothing collects are not kept.
     */
    private val _open = MutableSharedFlow<String>(extraBufferCapacity = 3)

    suspend fun history(): List<MemberCall> = repository.calls()

    fun open(id: String): Job = launchOperation {
        // Another call may only be opened when no room is live and the current call is inactive or ended on this device.
        if (_state.value.call?.id != id && !(room == null && (_state.value.call?.active != true || _state.value.deviceEnded))) {
            error("Return to or end your current call first.")
        }
        val call = repository.get(id)
        val partner = partner(call)
        // Reopening the same call keeps the other state fields, such as loaded billing; another id
        // starts from a fresh state.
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
        refreshBilling(call)
        _open.emit(id)
    }

    fun resume(id: String): Job = launchOperation {
        if (!permitted()) error("Camera and microphone permission are required.")
        val call = repository.get(id)
        if (call.appointment != null) error("Return to the scheduled appointment and explicitly Join.")
        if (!call.joinable) error("This call is no longer available.")
        prepare(call)
    }

    fun accept(id: String): Job = launchOperation {
        if (!permitted()) throw IOException("Camera and microphone permission are required to answer.")
        val ringing = repository.get(id)
        if (ringing.appointment != null) error("Scheduled meetings require their separate explicit Join action.")
        if (ringing.status != "ringing") error("This call is no longer ringing.")
        val termsVersion = if (ringing.rate.mode == "metered") {
            val reviewed = _state.value.billing
            // Metered calls can only be answered after this device loaded billing for this exact
            // call while the same member was signed in.
            if (reviewed?.callId != id || reviewed.recipientId != credentials.readSession()?.memberId) {
                error("Review the current credit-call terms before answering.")
            }
            // Billing is fetched again so the answer goes through only if the rate and earnings
            // setting still match what was reviewed.
            val current = repository.billing(id)
            if (current.rate != reviewed.rate || current.earningsConfigured != reviewed.earningsConfigured) {
                error("The call terms changed. Open the call again to review them.")
            }
            if (current.earningsConfigured) {
                val earnings = _state.value.ownEarningTerms
                if (earnings?.callId != id || _state.value.earningTermsUnavailable) {
                    error("Review your current conditional earning terms before answering.")
                }
                // Any difference from the earning terms already shown blocks answering until they
                // are reviewed again.
                val freshEarnings = repository.ownEarningTerms(id)
                if (freshEarnings != earnings) {
                    error("Your conditional earning terms changed. Review them again before answering.")
                }
            }
            // The reviewed rate version is sent with the answer; non-metered calls send null.
            current.rate.version
        } else null
        val answered = repository.accept(id, termsVersion)
        // The incoming call and its notification are cleared only after the server accepted the
        // call.
        _incoming.value = null
        CallNotifications.dismissIncoming(context)
        prepare(answered)
        _open.emit(id)
    }

}

package com.melvito.android.calling

import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class CallCoordinator(
    private val repository: CallRepository,
    private val credentials: CredentialStore
) : IncludedMeetingMedia {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var terminalBilling: Job? = null

    private val _state = MutableStateFlow(
        CallUiState(
            selectedConnection = credentials.readSelectedMediaConnection(),
            pendingDrop = credentials.readPendingCallDrop()?.takeIf {
                // A stored pending drop is restored only when it belongs to the member of the
                // current session; with no session it is discarded.
                credentials.readSession()?.memberId == it.ownerMemberId
            }
        )
    )

    val state: StateFlow<CallUiState> = _state.asStateFlow()

    private suspend fun refreshBilling(call: MemberCall) {
        if (call.rate.mode != "metered") {
            return
        }
        try {
            val billing = repository.billing(call.id)
            // The call may have changed while the request was suspended, so a stale result is
            // dropped.
            if (_state.value.call?.id != call.id) {
                return
            }
            _state.update { it.copy(billing = billing) }
            if (billing.earningsConfigured && billing.recipientId == credentials.readSession()?.memberId && call.status == "ringing") {
                if (_state.value.ownEarningTerms?.callId != call.id) {
                    loadOwnEarningTerms(call.id)
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so cancelling the poll stops it; any other failure leaves
            // the previous billing in place.
            throw e
        } catch (_: Exception) {
        }
    }

    fun retryOwnEarningTerms(): Job =
        launchOperation {
            val call = _state.value.call ?: return@launchOperation
            val billing = _state.value.billing
            check(
                call.status == "ringing" && billing?.earningsConfigured == true &&
                    billing.recipientId == credentials.readSession()?.memberId
            )
            loadOwnEarningTerms(call.id)
        }

    private suspend fun loadOwnEarningTerms(callId: String) {
        // The member is captured before the request so terms fetched for a member who has since
        // signed out are not shown.
        val actor = credentials.readSession()?.memberId
        try {
            val terms = repository.ownEarningTerms(callId)
            if (_state.value.call?.id == callId && credentials.readSession()?.memberId == actor) {
                _state.update { it.copy(ownEarningTerms = terms, ownEarningTermsUnavailable = false) }
            }
            return
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
        }
        if (_state.value.call?.id == callId) {
            _state.update { it.copy(ownEarningTerms = null, ownEarningTermsUnavailable = true) }
        }
    }

    private fun reconcileTerminalBilling(call: MemberCall) {
        if (call.active || call.rate.mode != "metered") {
            return
        }
        // Only one terminal poll runs at a time; a newer ended call replaces the older poll.
        terminalBilling?.cancel()
        val actor = credentials.readSession()?.memberId
        // Poll the ended call's billing until it is settled, up to six attempts.
        terminalBilling = scope.launch {
            // Six attempts with 2-second gaps between them give about 10 seconds of waiting, plus
            // request time.
            repeat(6) { attempt ->
                if (_state.value.call?.id != call.id || credentials.readSession()?.memberId != actor) {
                    return@launch
                }
                refreshBilling(call)
                if (_state.value.billing?.callId == call.id && _state.value.billing?.state == "settled") {
                    return@launch
                }
                // The last attempt is not followed by a delay.
                if (attempt < 5) {
                    delay(2_000)
                }
            }
        }
    }
}

package com.melvito.android.calling

import com.melvito.android.data.ApiException
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class CallCoordinator internal constructor(
    private val repository: CallRepository,
    private val credentials: CredentialStore,
) : IncludedMeetingMedia {
    private val _state = MutableStateFlow(CallUiState())
    private val _open = MutableSharedFlow<String>()

    /** Starts a paid or unmetered call from a conversation. */
    fun startOfferedCall(metered: Boolean): Job = launchOperation {
        if (!permitted()) throw IllegalStateException("Camera and microphone permission are required before a call starts.")
        val state = _state.value
        // Without an offered conversation, nothing starts and no error is raised.
        val conversationId = state.offerConversationId ?: return@launchOperation
        // An active call blocks a new one unless it was already ended on this device.
        if (state.call?.active == true && !state.deviceEnded) throw IllegalStateException("End your current call first.")
        val quote =
            if (metered) {
                val current = state.quote ?: throw IOException("Review a current call quote first.")
                // A quote counts only for this conversation, the signed-in member as payer, and
                // before its expiry; no session fails the check.
                val termsAreCurrent =
                    current.conversationId == conversationId &&
                        current.payerId == credentials.readSession()?.memberId &&
                        Instant.parse(current.expiresAt).isAfter(Instant.now())
                if (!termsAreCurrent) throw IllegalStateException("This quote expired. Request a new one.")
                if (current.availableCredits < current.maximumHoldCredits) {
                    throw IllegalStateException("There are not enough spending credits for this maximum hold.")
                }
                current
            } else {
                if (state.catalogue?.unmeteredEnabled != true) throw IllegalStateException("Unmetered calling is not available.")
                null
            }
        val call = try {
            repository.request(conversationId, quote?.quoteId)
        } catch (caught: ApiException) { refreshChangedPricing(conversationId, caught); throw caught }
        // The returned rate must match the mode the user chose; a metered call also needs a
        // per-minute rate equal to the quoted one, and any other mode is rejected.
        val returnedTermsMatch =
            when (call.rate.mode) {
                "metered" -> metered &&
                    call.rate.creditsPerMinute != null &&
                    call.rate.creditsPerMinute == quote?.rate?.creditsPerMinute
                "unmetered" -> !metered
                else -> false
            }
        if (!returnedTermsMatch) {
            // runCatching keeps a failed end request from replacing the mismatch error.
            runCatching { repository.end(call.id, "terms_mismatch") }
            throw IOException("The returned call terms differ from your approval.")
        }
        if (quote != null) try {
            val reserved = repository.billing(call.id)
            if (reserved.rate != quote.rate ||
                reserved.payerId != quote.payerId ||
                reserved.recipientId != quote.recipientId ||
                reserved.maximumHoldCredits != quote.maximumHoldCredits
            ) throw IllegalStateException("The reserved call terms differ from your approval.")
        } catch (caught: CancellationException) {
            // Cancellation is rethrown without ending the call, so only a failed or mismatched
            // reservation check sends "terms_unverified".
            throw caught
        } catch (caught: Exception) {
            runCatching { repository.end(call.id, "terms_unverified") }
            throw caught
        }
        if (call.active) prepare(call)
        else {
            // This replaces the whole state, dropping the quote and offer.
            _state.value =
                CallUiState(
                    call = call,
                    partner = partner(call),
                    waiting = true,
                )
            refreshBilling(call)
        }
        _open.emit(call.id)
    }

}

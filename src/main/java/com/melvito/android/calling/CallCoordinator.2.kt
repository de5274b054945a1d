package com.melvito.android.calling

import com.melvito.android.data.ApiException
import com.melvito.android.data.CredentialStore
import com.melvito.android.domain.CallCatalogue
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CallCoordinator(
    private val credentials: CredentialStore,
    private val repository: CallRepository,
) : IncludedMeetingMedia {
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    fun quote(rateId: String) = launchOperation {
        val snapshot = _state.value
        val conversationId = snapshot.offerConversationId ?: return@launchOperation
        val catalogue = snapshot.catalogue?.takeIf(CallCatalogue::enabled)
            ?.items ?: throw IOException("This rate is no longer available.")
        val selected = catalogue.firstOrNull { it.id == rateId && it.active }
            ?: throw IOException("This rate is no longer available.")
        // Clear the previous quote first so a failed request never leaves an older price on
        // screen.
        _state.update { it.copy(quote = null) }
        val quote = try {
            repository.quote(conversationId, rateId, selected.version)
        } catch (error: ApiException) {
            // Refresh only adjusts state; rethrowing still surfaces the server error to the
            // caller.
            refreshChangedPricing(conversationId, error)
            throw error
        }
        val currentUser = credentials.readSession()
        // Rejects a quote unless it matches the signed-in member, this conversation, and the exact
        // active rate version displayed.
        check(
            quote.conversationId == conversationId &&
                quote.payerId == currentUser?.memberId &&
                quote.rate.id == rateId &&
                quote.rate.version == selected.version &&
                quote.rate.active
        ) { "The call quote belongs to another account, conversation or displayed rate version." }
        // Instant.parse expects ISO-8601 and throws on anything else.
        check(Instant.parse(quote.expiresAt).isAfter(Instant.now())) {
            "This quote expired. Request a new one."
        }
        // Requests suspend, so the offer may have moved to another conversation meanwhile; a quote
        // is only stored for the conversation it was asked for.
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
        if (error.code !in setOf("call_rate_changed", "call_rate_ineligible", "call_rate_unavailable", "call_pricing_changed", "call_quote_expired")) return
        _state.update {
            if (it.offerConversationId == conversationId) {
                it.copy(catalogue = null, quote = null)
            } else {
                it
            }
        }
        val refreshed = try {
            repository.catalogue(conversationId)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            null
        }
        // Re-check after the suspending reload, as the offer may have changed.
        _state.update {
            if (it.offerConversationId == conversationId) {
                it.copy(catalogue = refreshed)
            } else {
                it
            }
        }
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.domain.GiftRepository
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.ProfileDraft
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
    private val gifts: GiftRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * replay = 1 hands the latest effect, such as the submit notice, to a collector that
     * subscribes after it was emitted.
     */
    private val _effects = MutableSharedFlow<Effect>(replay = 1)
    fun submitMine(draft: ProfileDraft) = operation {
        // Saving runs first; if it throws, submitProfile is never called and state keeps the old
        // profile.
        repository.saveProfile(draft)
        val submitted = repository.submitProfile()
        _state.update { it.copy(profile = submitted) }
        _effects.emit(Effect.Notice("Submitted for review"))
    }
    fun loadWallet() = operation { val value = repository.wallet(); _state.update { it.copy(wallet = value) } }
    fun loadRewards() = operation { val value = repository.rewards(); _state.update { it.copy(rewards = value) } }
    fun loadGifts(conversationId: String? = null) = operation {
        val snapshot = gifts.snapshot()
        val reachable = repository.conversations()
        _state.update {
            it.copy(
                giftSnapshot = snapshot,
                // Keep the requested conversation only if it is among the loaded ones.
                giftConversationId = conversationId?.takeIf { id -> reachable.any { conversation -> conversation.id == id } }
                    ?: it.giftConversationId,
                conversations = reachable,
            )
        }
        // Refresh the refund requests already tracked for gifts this member sent.
        _state.value.giftRefunds.keys.forEach { giftId ->
            if (snapshot.receipts.any { it.id == giftId && it.senderId == _state.value.member?.id }) {
                // Only gift ids already in giftRefunds are refreshed, and only for receipts sent
                // by the current member.
                val refund = gifts.refundRequest(giftId)
                _state.update { it.copy(giftRefunds = it.giftRefunds + (giftId to refund)) }
            }
        }
    }
    /**
     * Switching conversation clears any giftMessage left from the previous one.
     */
    fun chooseGiftConversation(id: String) { _state.update { it.copy(giftMessage = null, giftConversationId = id) } }
    fun setGiftPreference(enabled: Boolean) = operation {
        gifts.preferences(enabled)
        // The snapshot is re-read after the preference change so state matches the repository.
        val snapshot = gifts.snapshot()
        _state.update { it.copy(giftSnapshot = snapshot) }
    }

}

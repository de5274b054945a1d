package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.calling.CallCoordinator
import com.melvito.android.domain.EarningsRepository
import com.melvito.android.domain.MemberRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
    val calls: CallCoordinator,
    private val earnings: EarningsRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    /**
     * Effects emitted with no collector are dropped; up to four wait for a slow collector before
     * emit suspends.
     */
    private val _effects = MutableSharedFlow<Effect>(extraBufferCapacity = 4)

    fun loadEarnings() = operation {
        val snapshot = earnings.snapshot()
        _state.update { it.copy(earnings = snapshot) }
    }

    fun loadCallHistory() = operation {
        val records = calls.history()
        val conversations = repository.conversations()
        _state.update { it.copy(records = records, conversations = conversations) }
    }

    fun quotePayout(amountMinor: Long) = operation {
        val quote = earnings.quote(amountMinor)
        val snapshot = earnings.snapshot()
        val policy = snapshot.summary.policy
        // A quote priced under an older policy version fails here before reaching state, so a
        // payout is only requested on terms the current snapshot still shows.
        check(policy != null && policy.version == quote.policyVersion) { "Withdrawal terms changed. Review a new quote." }
        _state.update { it.copy(earnings = snapshot, quote = quote) }
    }

    fun requestPayout(recover: Boolean = false) = operation {
        val key = currentKey()
        // The quote must come from quotePayout; without one this fails before anything is sent.
        val quote = _state.value.quote ?: throw IllegalStateException("Preview a withdrawal first.")
        earnings.requestWithdrawal(quote, key, recover)
        val snapshot = earnings.snapshot()
        // Clearing the quote means a second request needs a fresh preview.
        _state.update { it.copy(earnings = snapshot, quote = null, notice = "Withdrawal requested") }
    }

    fun loadCommerce() = operation {
        val commerce = repository.commerce()
        _state.update { it.copy(commerce = commerce) }
    }

    fun loadActivity(kind: String) = operation {
        val activity = repository.activity(kind)
        _state.update { it.copy(activity = activity) }
    }

    fun acceptIntroduction(id: String) = operation {
        repository.acceptIntroduction(id)
        // Always reloads "introductions", replacing whatever activity kind was last loaded.
        val activity = repository.activity("introductions")
        _state.update { it.copy(activity = activity) }
        _effects.emit(Effect.Notice("Introduction accepted"))
    }

    fun scheduleAppointment(id: String, startsAt: String, endsAt: String, timezone: String) = operation {
        repository.scheduleAppointment(id, startsAt, endsAt, timezone)
        _effects.emit(Effect.Navigate("appointments"))
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.SchedulingRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
    private val scheduling: SchedulingRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * No replay or buffer, so an effect emitted while nothing is collecting is dropped rather than
     * delivered later.
     */
    private val _effects = MutableSharedFlow<Effect>()

    fun saveAvailability(windows: List<AvailabilityWindow>) = operation {
        val saved = scheduling.saveAvailability(windows)
        // Stores what the repository returns, not the windows passed in.
        _state.update { it.copy(availability = saved) }
        _effects.emit(Effect.Notice("Availability saved to your account"))
    }

    /**
     * The error is reset together with the slots so an old failure doesn't show beside the next
     * load.
     */
    fun clearSlots() = _state.update { it.copy(slots = null, slotsError = null) }

    fun loadSlots(introductionId: String, date: String, timezone: String, durationMinutes: Int) =
        operation {
            _state.update { it.copy(slots = scheduling.slots(introductionId, date, timezone, durationMinutes)) }
        }

    fun book(introductionId: String, window: AvailabilityWindow) = operation {
        scheduling.book(introductionId, window)
        // Waiting for the appointment reload to finish means the appointments screen opens with
        // the new booking already in state.
        loadAppointments().join()
        _effects.emit(Effect.Navigate("appointments"))
    }

    fun cancelAppointment(id: String, reason: String) = operation {
        scheduling.cancel(id, reason)
        loadAppointments().join()
    }

    fun proposeReschedule(id: String, window: AvailabilityWindow, reason: String) =
        operation {
            scheduling.propose(id, window, reason)
            loadAppointments().join()
            _effects.emit(Effect.Notice("Reschedule proposal sent"))
        }

    fun decideReschedule(id: String, proposalId: String, accept: Boolean) =
        operation {
            scheduling.decide(id, proposalId, accept)
            loadAppointments().join()
        }

}

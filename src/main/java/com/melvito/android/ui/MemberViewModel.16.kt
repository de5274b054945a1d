package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.domain.MatchPreferences
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.SchedulingRepository
import com.melvito.android.domain.ServiceActionResult
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    internal val repository: MemberRepository,
    internal val scheduling: SchedulingRepository,
    private val services: MemberServicesRepository,
) : ViewModel() {
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * With no replay or buffer, an effect emitted while nothing collects is dropped.
     */
    private val _effects = MutableSharedFlow<Effect>()

    fun recoverService() = serviceOperation(true) {
        try {
            val result = services.recover()
            when (result) {
                is ServiceActionResult.Detail -> {
                    val value = result.value
                    // Captured before the update so the check below compares against the case that
                    // was open before this recovery.
                    val previous = _state.value.serviceCaseId
                    _state.update { current ->
                        current.copy(serviceCase = value, serviceReply = "", serviceCaseId = value.case.id)
                    }
                    // Only navigate when the recovered case is not the one already open.
                    if (previous != value.case.id) {
                        _effects.emit(Effect.Navigate("service-case/${value.case.id}"))
                    }
                }
                is ServiceActionResult.Message -> {
                    // A reply draft is cleared only when the message belongs to the open case;
                    // other cases leave state untouched.
                    _state.update { current ->
                        if (current.serviceCaseId == result.value.caseId) {
                            current.copy(serviceReply = "")
                        } else {
                            current
                        }
                    }
                    if (_state.value.serviceCaseId == result.value.caseId) {
                        readServiceCase(result.value.caseId)
                    }
                }
            }
            // Runs after either branch, but is skipped if recover or a branch throws.
            readServices()
        } finally {
            // Runs even when recover throws, so the pending sync is never skipped.
            syncPendingService()
        }
    }

    fun viewProfile(id: String) = operation {
        _effects.emit(Effect.Navigate("profile/$id"))
    }

    fun loadMatchPreferences() = operation {
        val preferences = repository.matchPreferences()
        val features = readFeatures()
        _state.update { current ->
            current.copy(preferences = preferences, features = features)
        }
    }

    fun saveMatchPreferences(value: MatchPreferences) = operation {
        val saved = repository.saveMatchPreferences(value)
        val features = readFeatures()
        // Stores the repository's returned copy rather than the argument, so state matches what
        // was saved.
        _state.update { current -> current.copy(preferences = saved, features = features) }
        _effects.emit(Effect.Notice("Preferences saved to your account"))
    }

    fun loadAppointments() = operation {
        val appointments = scheduling.appointments()
        _state.update { current -> current.copy(appointments = appointments) }
    }

    fun loadAvailability() = operation {
        val windows = scheduling.availability()
        _state.update { current -> current.copy(availability = windows) }
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.data.ApiException
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.advancedFilterKeys
import com.melvito.android.domain.hasAdvancedFilters
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel(private val repository: MemberRepository) : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * With no replay or buffer, an effect emitted while nothing collects is dropped.
     */
    private val _effects = MutableSharedFlow<Effect>()

    fun refreshFeatures() = viewModelScope.launch {
        val memberId = _state.value.member?.id ?: return@launch
        try {
            // Captured before the await, so the check below compares against the features this
            // refresh replaces.
            val previousFeatures = _state.value.features
            val nextFeatures = readFeatures()
            // Drop the result if another member signed in meanwhile.
            if (_state.value.member?.id != memberId) return@launch
            // Access counts as withdrawn when saved requirements are restricted, or when advanced
            // search is unavailable while advanced filters are set or advanced requirements were
            // saved. Loaded profiles are then cleared.
            val requirementAccessWithdrawn = nextFeatures?.restrictedSavedRequirements == true ||
                (nextFeatures?.advancedSearch != true &&
                    (hasAdvancedFilters(_state.value.filters) || previousFeatures?.savedAdvancedRequirements == true))
            _state.update {
                it.copy(
                    features = nextFeatures,
                    profiles = if (requirementAccessWithdrawn) emptyList() else it.profiles,
                    paidProfiles = if (requirementAccessWithdrawn) emptyMap() else it.paidProfiles,
                )
            }
            // Reload home only when advanced search turns on, going from false or null to true.
            if (previousFeatures?.advancedSearch != true && nextFeatures?.advancedSearch == true) loadHome()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // A 401 signs out and resets to the open state. Other statuses leave the state
            // unchanged.
            if (error.status == 401) operation {
                repository.clearSession()
                _state.value = openState(null, checkedRequirements = null)
            }
        }
    }

    fun refreshPaidProfiles() = viewModelScope.launch {
        if (_state.value.member == null) return@launch
        // Paid profiles are cleared instead of loaded while saved requirements are restricted
        // or advanced filters are set without advanced search.
        if (_state.value.features?.restrictedSavedRequirements == true ||
            (_state.value.features?.advancedSearch != true && hasAdvancedFilters(_state.value.filters))
        ) {
            _state.update { it.copy(paidProfiles = emptyMap()) }
            return@launch
        }
        try {
            loadPaidProfiles(_state.value.filters)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            if (error.status == 401) operation {
                repository.clearSession()
                _state.value = openState(null, checkedRequirements = null)
            }
        }
    }

    fun clearAdvancedFilters() = operation {
        // Keep every filter except the advanced ones.
        _state.update {
            it.copy(filters = it.filters.copy(advanced = it.filters.advanced.filterKeys { key ->
                key !in advancedFilterKeys
            }))
        }
        loadHome()
    }

    fun clearSavedAdvancedRequirements() = operation {
        // The state takes the preferences the repository returns, not a local edit.
        val cleared = repository.clearAdvancedRequirements()
        _state.update { it.copy(matchPreferences = cleared) }
        loadHome()
    }

    fun showMatchPreferences() = viewModelScope.launch { _effects.emit(Effect.Navigate("preferences")) }
    fun showMemberships() = viewModelScope.launch { _effects.emit(Effect.Navigate("subscriptions")) }
}

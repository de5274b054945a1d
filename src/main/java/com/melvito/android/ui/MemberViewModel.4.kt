package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.data.ApiException
import com.melvito.android.domain.MemberFeatures
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.hasAdvancedFilters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Features are optional: only an expired session (401) is propagated, any other failure yields null.
    private suspend fun readFeatures(): MemberFeatures? =
        try {
            repository.features()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            if (error.status == 401) throw error
            null
        } catch (_: Exception) {
            null
        }

    private suspend fun loadHome() {
        val features = readFeatures()
        // Unlike features, a failure here is not caught and aborts the load.
        val conversations = repository.conversations()
        // Discovery is skipped when saved requirements are restricted, or when advanced
        // filters are set without the advanced search feature.
        val blocked = features?.restrictedSavedRequirements == true ||
            (features?.advancedSearch != true && _state.value.filters.hasAdvancedFilters())
        // Cleared even when discovery is blocked, so no stale profiles remain.
        _state.update {
            it.copy(
                profiles = emptyList(),
                conversations = conversations,
                features = features,
                paidProfileDetails = emptyMap(),
                paidProfilesLoading = false,
                paidProfilesLoaded = false,
            )
        }
        if (blocked) return
        try {
            // Read once so discovery and paid profiles use the same filters even if state changes
            // meanwhile.
            val filters = _state.value.filters
            val profiles = repository.discover(filters)
            _state.update { it.copy(profiles = profiles) }
            loadPaidProfiles(filters)
        } catch (error: ApiException) {
            if (error.code != "advanced_search_required") throw error
            // Fetched again so features match the server's refusal; a 401 still propagates.
            val current = readFeatures()
            _state.update {
                it.copy(
                    profiles = emptyList(),
                    features = current,
                )
            }
        }
    }
}

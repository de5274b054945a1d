package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.data.ApiException
import com.melvito.android.domain.PlacementDisplay
import com.melvito.android.domain.ProfileFilters
import com.melvito.android.domain.placementKinds
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private suspend fun loadPaidProfiles(filters: ProfileFilters) {
        // With no member nothing loads; the captured id lets a late result be discarded after a
        // member switch.
        val owner = _state.value.member?.id ?: return
        try {
            // Every placement kind is fetched in parallel.
            val values = coroutineScope {
                // If any kind fails, coroutineScope cancels the other requests and rethrows that
                // failure, so one bad kind hides the whole panel.
                placementKinds.associateWith { kind ->
                    async { loadPlacement(this@MemberViewModel, kind, filters) }
                }.mapValues { it.value.await() }
            }
            // Drop the result if the member or the filters changed meanwhile.
            if (_state.value.member?.id != owner || _state.value.filters != filters) return
            // Enabled when at least one kind reports enabled; no kinds gives false.
            _state.update { state ->
                state.copy(
                    placements = values.mapValues { it.value.items },
                    placementsEnabled = values.values.any { it.enabled },
                    placementsSettled = false,
                )
            }
        } catch (e: CancellationException) {
            // Must precede the Exception catch so cancellation propagates instead of hiding the
            // panel.
            throw e
        } catch (e: ApiException) {
            // Auth failures are re-thrown; any other failure hides the panel.
            if (e.status == 401) throw e
            // Features are refreshed but the load is not retried; the panel still hides.
            if (e.code == "advanced_search_required") {
                refreshFeatures()
            }
            _state.update {
                it.copy(
                    placements = emptyMap(),
                    placementsEnabled = false,
                    placementsSettled = true,
                )
            }
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    placements = emptyMap(),
                    placementsEnabled = false,
                    placementsSettled = true,
                )
            }
        }
    }

}

private suspend fun loadPlacement(model: MemberViewModel, kind: String, filters: ProfileFilters): PlacementDisplay {
    TODO()
}

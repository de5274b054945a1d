package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.data.ApiException
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.PaidAlbumGrant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel(
    private val repository: MemberRepository,
    private val albums: AlbumAccessRepository,
    private val services: MemberServicesRepository
) : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
fun cancelPaidAlbum(grant: PaidAlbumGrant) = operation {
        try {
            albums.cancel(grant)
        } finally {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    fun recoverAlbum() = operation {
        try {
            albums.recover()
            // The recovery attempt is cleared only when recovery succeeds.
            _state.update { it.copy(recoveryAttempt = null) }
        } finally {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }


    private suspend fun readServices() {
        val member = _state.value.member ?: return
        val userId = member.id ?: return
        runCatching { services.summary() }
            .onSuccess { summary ->
                // Drop the result if another member signed in meanwhile.
                if (_state.value.member?.id == userId)
                    _state.update {
                        it.copy(
                            serviceSummary = summary,
                            serviceAvailabilityUnavailable = false,
                            servicePendingAttempt = summary.pending
                        )
                    }
            }
            .onFailure { error ->
                if ((error as? ApiException)?.status != 404) throw error
                _state.update {
                    it.copy(
                        serviceSummary = null,
                        serviceAvailabilityUnavailable = true,
                        servicePendingAttempt = services.pendingAttempt()
                    )
                }
            }
    }

    private fun serviceOperation(markPending: Boolean = false, block: suspend () -> Unit) = viewModelScope.launch {
        // && binds tighter than ||, so a busy state always blocks, and an existing pending service
        // blocks only calls that mark one.
        if (_state.value.isBusy || markPending && _state.value.servicePending) return@launch
        _state.update { it.copy(isBusy = true, servicePending = it.servicePending || markPending, message = null) }
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            _state.update { it.copy(message = SafeServiceMessages.REQUEST_NOT_COMPLETED) }
        } finally {
            // Busy is cleared and pending is re-read from the repository whether the block
            // succeeded or failed.
            _state.update {
                it.copy(isBusy = false, servicePending = services.pending, servicePendingAttempt = services.pendingAttempt())
            }
        }
    }

    fun loadServices() = serviceOperation { readServices() }

    private suspend fun readServiceCase(id: String) {
        try {
            val detail = services.detail(id)
            _state.update {
                // A reply for a case the user has already left is discarded.
                if (it.serviceCaseId == id) it.copy(serviceDetail = detail) else it
            }
        } catch (error: ApiException) {
            // A 403 or 404 clears the cached detail before rethrowing, so the caller still reports
            // the error.
            if (error.status in setOf(403, 404)) _state.update {
                if (it.serviceCaseId == id) it.copy(serviceDetail = null) else it
            }
            throw error
        }
    }

    fun enterServiceCase(id: String) = _state.update {
        // Cached detail survives only when re-entering the same case.
        val detail = it.serviceDetail?.takeIf { detail -> detail.case.id == id }
        it.copy(
            serviceDetail = detail,
            serviceDraft = "",
            serviceCaseId = id
        )
    }

    fun leaveServiceCase(id: String) = _state.update {
        // The id check keeps a late leave from clearing a case entered since.
        if (it.serviceCaseId == id) it.copy(
            serviceDetail = null, serviceDraft = "", serviceCaseId = null
        ) else it
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melvito.android.AppContainer
import com.melvito.android.billing.PlayBillingCoordinator
import com.melvito.android.calling.CallCoordinator
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.EarningsRepository
import com.melvito.android.domain.GiftRepository
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.PaidAppointmentsRepository
import com.melvito.android.domain.PlacementRepository
import com.melvito.android.domain.ReferralRepository
import com.melvito.android.domain.RestrictedCreditsRepository
import com.melvito.android.domain.SchedulingRepository
import com.melvito.android.push.PushCoordinator
import com.melvito.android.realtime.RealtimeClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.job
import java.util.LinkedHashSet

class MemberViewModel(
    private val repository: MemberRepository,
    realtime: RealtimeClient,
    val calls: CallCoordinator,
    media: MediaRepository,
    private val push: PushCoordinator,
    scheduling: SchedulingRepository,
    private val billing: PlayBillingCoordinator,
    private val gifts: GiftRepository,
    referrals: ReferralRepository,
    private val earnings: EarningsRepository,
    private val placements: PlacementRepository,
    private val albums: AlbumAccessRepository,
    private val services: MemberServicesRepository,
    private val paidAppointments: PaidAppointmentsRepository,
    private val restrictedCredits: RestrictedCreditsRepository?
) : ViewModel() {
    private var activeConversation: String? = null
    private var automaticLocallyBlocked: Boolean = false
    private var automaticTranslation: Job? = null
    private var onlineConsentOwner: String? = null
    private var pendingMessage: Pair<String, String>? = null
    private var placementForeground: Boolean = false
    private var presence: Job? = null
    private var stream: Job? = null
    private var typing: Job? = null
    /**
     * Delete and logout restore this same initial value.
     */
    private val _state = MutableStateFlow(UiState(false))
    private val _effects = MutableSharedFlow<Effect>()
    private val automaticAttempts = LinkedHashSet<String>()

    fun report(id: String, reason: String): Job = operation {
        repository.report(id, reason)
        _effects.emit(Effect.Notice("Report sent to the safety team"))
    }

    fun block(id: String): Job = operation {
        repository.block(id)
        _effects.emit(Effect.Navigate("discover"))
        // Reloading home lets it reflect the new block.
        loadHome()
    }

    fun export(): Job = operation {
        val data = repository.requestExport()
        _effects.emit(Effect.Export(data))
    }

    private suspend fun clearSession() {
        // Cancel every job of this view model except the one running this call.
        val current = currentCoroutineContext().job
        viewModelScope.coroutineContext.job.children
            .filter { it != current }
            .forEach { it.cancel() }
        // These fields still point at the jobs just cancelled. Nulling them leaves no finished job
        // behind for the next session.
        stream = null
        presence = null
        typing = null
        automaticTranslation = null
        automaticAttempts.clear()
        automaticLocallyBlocked = false
        activeConversation = null
        onlineConsentOwner = null
        placementForeground = false
        billing.clear()
        push.unregister()
        // Waiting on the call teardown means delete and logout only carry on once it has finished.
        // The current job is spared above, so this join is not cancelled by clearSession itself.
        calls.clear().join()
    }

    fun delete(): Job = operation {
        // Read the owner first, because the state is reset to UiState(false) below and the member
        // id would be gone.
        val owner = _state.value.member?.id
        // Ending the session comes before the deletion request, so no stream, presence or typing
        // job is still running while the account is removed.
        clearSession()
        repository.requestDeletion()
        // With no member loaded, there is no owner to erase for, so only the session and state are
        // reset.
        if (owner != null) {
            // Drop everything still pending locally for the deleted account.
            billing.erasePending(owner)
            gifts.erasePending(owner)
            earnings.erasePending(owner)
            placements.erasePending(owner)
            albums.erasePending(owner)
            services.erasePending(owner)
            paidAppointments.erasePending(owner)
            // This store is optional and is skipped when the container supplies none.
            restrictedCredits?.erase(owner)
        }
        _state.value = UiState(false)
        _effects.emit(Effect.Notice("Deletion requested"))
    }

    fun logout(): Job = operation {
        clearSession()
        repository.logout()
        pendingMessage = null
        _state.value = UiState(false)
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds a MemberViewModel, so the cast only
         * holds when that class is requested.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MemberViewModel(
                container.repository,
                container.realtime,
                container.calls,
                container.media,
                container.push,
                container.scheduling,
                container.billing,
                container.gifts,
                container.referrals,
                container.earnings,
                container.placements,
                container.albums,
                container.services,
                container.paidAppointments,
                container.restrictedCredits
            ) as T
    }
}

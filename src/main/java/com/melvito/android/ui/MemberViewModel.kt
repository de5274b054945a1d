package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.billing.PlayBillingCoordinator
import com.melvito.android.calling.CallCoordinator
import com.melvito.android.data.PlatformRealtime
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.EarningsRepository
import com.melvito.android.domain.GiftRepository
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.PaidAppointmentsRepository
import com.melvito.android.domain.PlacementRepository
import com.melvito.android.domain.PlatformEvent
import com.melvito.android.domain.ReferralRepository
import com.melvito.android.domain.RestrictedCreditsRepository
import com.melvito.android.domain.SchedulingRepository
import com.melvito.android.push.PushCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MemberViewModel(
    private val repository: MemberRepository,
    private val realtime: PlatformRealtime,
    val calls: CallCoordinator,
    private val media: MediaRepository,
    private val push: PushCoordinator,
    private val scheduling: SchedulingRepository,
    private val billing: PlayBillingCoordinator,
    private val gifts: GiftRepository,
    private val referrals: ReferralRepository,
    private val earnings: EarningsRepository,
    private val placements: PlacementRepository,
    private val albums: AlbumAccessRepository,
    private val services: MemberServicesRepository,
    private val paidAppointments: PaidAppointmentsRepository,
    private val restrictedCredits: RestrictedCreditsRepository? = null
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state = _state.asStateFlow()
    private val _effects = MutableSharedFlow<Effect>()
    val effects = _effects.asSharedFlow()
    /**
     * With no replay, events emitted while nothing collects are lost. The buffer of 32 lets
     * emitters run ahead of slow collectors.
     */
    private val _platformEvents = MutableSharedFlow<PlatformEvent>(extraBufferCapacity = 32)
    val platformEvents = _platformEvents.asSharedFlow()
    private var pendingMessage: Pair<String, String>? = null
    private var onlineConsentOwner: String? = null
    private var activeConversation: String? = null
    private var automaticLocallyBlocked = false
    private var automaticTranslation: Job? = null
    private var placementForeground = false
    private var serviceReadCount = 0
    private val automaticAttempts = LinkedHashSet<String>()
    private var stream: Job? = null
    private var presence: Job? = null
    private var typing: Job? = null
    private var lastTyped = 0L
    /**
     * Starting at 0 makes the first elapsed value huge, so the first presence goes out without
     * delay.
     */
    private var lastPresence = 0L
    /**
     * Serializes publishPresence so two callers can't read the same lastPresence and both skip the
     * wait.
     */
    private val presenceLock = Mutex()

    init {
        operation {
            val restored = repository.restoreSession()
            _state.update {
                // A pending verification is only looked up when no session was restored.
                it.copy(member = restored, ready = false,
                    verificationId = if (restored == null) repository.pendingVerification() else null)
            }
            if (restored != null) {
                startRealtime(restored)
                loadHome()
            }
        }
    }

    // Presence updates are sent at least 1.1 s apart.
    private suspend fun publishPresence(id: String, typing: Boolean) = presenceLock.withLock {
        // Measured while holding the lock, so queued callers each wait only their own remainder.
        // For example, a send that finished 400 ms ago leaves a 700 ms delay.
        val elapsedMilliseconds =
            System.currentTimeMillis() - lastPresence

        if (elapsedMilliseconds < 1_100L) {
            delay(1_100L - elapsedMilliseconds)
        }

        realtime.presence(id, typing)
        // Stamped after the send returns, so the gap runs from completion. If the send throws, the
        // stamp stays unchanged and withLock still releases the lock.
        lastPresence = System.currentTimeMillis()
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.PlacementRepository
import com.melvito.android.domain.ReferralProgramme
import com.melvito.android.domain.ReferralRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import java.time.Instant

class MemberViewModel(
    private val repository: MemberRepository,
    private val referrals: ReferralRepository,
    private val placements: PlacementRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state

    private var onlineConsentOwner: String? = null
    private var placementForeground = false

    fun consentToPlacementPresence() = operation {
        val product = _state.value.placements?.catalogue?.current?.product
        check(
            placementForeground && product?.kind == "online_spotlight"
        ) { "No active online placement is available." }
        // Consent is tied to the current member's id, so a different member signed in later does
        // not inherit it.
        onlineConsentOwner = _state.value.member?.id
        val expiresAt = placements.heartbeat()
        _state.update {
            it.copy(placementPresenceActive = true, placementExpiresAt = expiresAt)
        }
        readPlacements()
    }

    fun stopPlacementPresence() {
        onlineConsentOwner = null
        _state.update {
            it.copy(placementPresenceActive = false, placementExpiresAt = null)
        }
    }

    suspend fun placementForegroundTick() {
        val owner = _state.value.member?.id ?: return
        if (!placementForeground) return
        // Skip unless this member consented or the current placement is active.
        if (onlineConsentOwner != owner &&
            _state.value.placements?.catalogue?.current?.status != "active"
        ) return
        try {
            val fresh = readPlacements() ?: return
            // Consent may have been withdrawn or the member changed while readPlacements was
            // suspended.
            if (onlineConsentOwner != owner) return
            // A still-valid online quote keeps presence alive while the purchase completes.
            val quoting = _state.value.placementQuote
                ?.takeIf { it.product?.kind == "online_spotlight" }
                ?.let { runCatching { Instant.parse(it.expiresAt).isAfter(Instant.now()) }.getOrDefault(false) } ?: false
            val current = fresh.catalogue.current
            val entitled = current?.status == "active" &&
                current.product.kind == "online_spotlight"
            if (!quoting && !entitled) {
                stopPlacementPresence()
                return
            }
            if (!placementForeground || onlineConsentOwner != owner) return
            val expiresAt = placements.heartbeat()
            // The member may have changed during the heartbeat, so the expiry is written only for
            // the same owner.
            if (_state.value.member?.id == owner) {
                _state.update {
                    it.copy(placementExpiresAt = expiresAt)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            stopPlacementPresence()
        }
    }

    fun createReferralCode() = operation {
        referrals.createCode()
        val summary = referrals.summary()
        _state.update {
            it.copy(referrals = summary)
        }
    }

    fun claimReferral(code: String, displayed: ReferralProgramme, termsAccepted: Boolean) = operation {
        try {
            referrals.claim(code, displayed, termsAccepted)
        } catch (error: Throwable) {
            val summary = referrals.summary()
            _state.update {
                it.copy(referrals = summary)
            }
            throw error
        }
        val summary = referrals.summary()
        _state.update {
            it.copy(referrals = summary)
        }
    }

}

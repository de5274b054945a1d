package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.BuildConfig
import com.melvito.android.domain.MemberPlacement
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.PlacementProduct
import com.melvito.android.domain.PlacementRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel : ViewModel() {
    private val repository = MemberRepository(BuildConfig.API_BASE_URL)
    private val placements = PlacementRepository(repository, BuildConfig.API_BASE_URL)
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private var placementForeground = false
    private var onlineConsentOwner: String? = null

    fun quotePlacement(product: PlacementProduct, onlinePresenceAccepted: Boolean) = operation {
        // Clearing first means a failed heartbeat or quote leaves no earlier quote on screen.
        _state.update { it.copy(placementQuote = null) }
        if (product.kind == "online_spotlight") {
            // Throws unless consent was accepted and setPlacementForeground(true) was called last;
            // the flag starts false, so no presence heartbeat is sent before that.
            check(onlinePresenceAccepted && placementForeground) {
                "Review online presence consent while the app is foregrounded."
            }
            onlineConsentOwner = _state.value.member?.id
            val expiresAt = placements.heartbeat()
            _state.update {
                it.copy(
                    placementOnlinePresenceActive = true,
                    placementPresenceExpiresAt = expiresAt,
                )
            }
        }
        val quote = placements.quote(product.id)
        _state.update { it.copy(placementQuote = quote) }
    }

    fun dismissPlacementQuote() {
        _state.update { it.copy(placementQuote = null) }
        val product = _state.value.placements?.catalogue?.current?.product
        // This checks the catalogue's current product, not the dismissed quote. An online
        // spotlight keeps presence active after dismissal; any other kind clears the owner and
        // flag.
        if (product?.kind != "online_spotlight") {
            onlineConsentOwner = null
            _state.update { it.copy(placementOnlinePresenceActive = false) }
        }
    }

    fun activatePlacement(onlinePresenceAccepted: Boolean) = operation {
        try {
            val quote = _state.value.placementQuote
            if (quote == null) {
                return@operation
            }
            placements.activate(quote, onlinePresenceAccepted)
            _state.update { it.copy(placementQuote = null) }
            readPlacements()
            loadWallet()
        } finally {
            // Runs after failures and the early return too, so a quote survives only while a
            // pending attempt is reported.
            updatePendingPlacement()
        }
    }

    fun cancelPlacement(placement: MemberPlacement) = operation {
        try {
            placements.cancel(placement)
            readPlacements()
            loadWallet()
        } finally {
            updatePendingPlacement()
        }
    }

    fun recoverPlacement() = operation {
        try {
            placements.recover()
            _state.update { it.copy(placementQuote = null) }
            readPlacements()
            loadWallet()
        } finally {
            updatePendingPlacement()
        }
    }

    // A quote is only kept while the repository still reports a pending attempt.
    private fun updatePendingPlacement() {
        val pending = placements.pendingAttempt()
        _state.update {
            it.copy(
                placements = it.placements?.copy(pendingAttempt = pending),
                placementQuote = if (pending == null) null else it.placementQuote,
            )
        }
    }

    fun setPlacementForeground(value: Boolean) { placementForeground = value }

}

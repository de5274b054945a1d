package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.AlbumSettings
import com.melvito.android.domain.AlbumStatus
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.PaidAlbumRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
    private val albums: AlbumAccessRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun setAlbumOffer(displayed: AlbumSettings, enabled: Boolean, selectedProduct: AlbumProduct?, consent: Boolean) = operation {
        try {
            albums.settings(displayed, enabled, selectedProduct, consent)
        } finally {
            // Runs even when the settings call throws, so cached private media and album views are
            // refreshed after a failed change too.
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    fun requestPaidAlbum(displayed: AlbumStatus, consent: Boolean) = operation {
        try {
            albums.request(displayed, consent)
        } finally {
            syncPendingAlbum()
            // Both reloads are joined, so this operation ends only after the owner's status and
            // the management data have been reloaded.
            loadAlbumStatus(displayed.ownerId).join()
            loadAlbumManagement().join()
        }
    }

    fun reviewPaidAlbum(displayed: PaidAlbumRequest, decision: String, consent: Boolean) = operation {
        try {
            albums.review(displayed, decision, consent)
        } finally {
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    fun quoteAlbum(displayed: PaidAlbumRequest) = operation {
        // Clear the previous quote first, so that if the quote call throws, activateAlbum finds no
        // stale quote.
        _state.update { it.copy(albumQuote = null) }
        val quote = albums.quote(displayed)
        _state.update { it.copy(albumQuote = quote) }
    }

    fun dismissAlbumQuote() = _state.update { it.copy(albumQuote = null) }

    fun activateAlbum(consent: Boolean) = operation {
        // Without a pending quote there is nothing to activate; the views are still refreshed.
        val quote = _state.value.albumQuote ?: run {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
            return@operation
        }
        try {
            albums.activate(quote, consent)
            // Cleared only after a successful activation; if activate throws, the quote stays for
            // another attempt.
            _state.update { it.copy(albumQuote = null) }
        } finally {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }
}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.data.ApiException
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.MemberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MemberViewModel(
    private val repository: MemberRepository,
    private val media: MediaRepository,
    private val albums: AlbumAccessRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Hides the URL of private profile photos that belong to someone other than the current member.
    private fun invalidatePrivateMedia() {
        _state.update { state ->
            state.copy(
                profilePhotos = state.profilePhotos.map { item ->
                    if (item.kind == "private" && item.ownerId != state.member?.id) item.copy(url = null) else item
                }
            )
        }
    }

    fun revalidatePrivateMedia() = operation {
        // Hides URLs first so stale ones aren't shown during reload; photos finish loading before
        // album status is fetched.
        invalidatePrivateMedia()
        _state.value.profile?.id?.let { targetMemberId ->
            loadProfilePhotos(targetMemberId).join()
            loadAlbumStatus(targetMemberId).join()
        }
    }

    fun loadAlbumStatus(ownerId: String) = operation {
        // Captures who asked; the result is applied only if that member is still current, so a
        // late reply never lands in another member's state.
        val requester = _state.value.member?.id ?: return@operation
        try {
            val status = albums.status(ownerId)
            if (_state.value.member?.id == requester) _state.update { it.copy(albumStatuses = it.albumStatuses + (ownerId to status), albumsUnavailable = false, pendingAlbum = albums.pendingAttempt()) }
        } catch (error: ApiException) {
            // A 404 drops this owner's cached status and flags albums unavailable; any other
            // status is rethrown.
            if (error.status == 404) _state.update { it.copy(albumStatuses = it.albumStatuses - ownerId, albumsUnavailable = true, pendingAlbum = albums.pendingAttempt()) } else throw error
        }
    }

    fun loadAlbumManagement() = operation {
        val requester = _state.value.member?.id ?: return@operation
        try {
            val management = albums.management()
            // Same current-member check; here the pending attempt comes from the management
            // response.
            if (_state.value.member?.id == requester) _state.update { it.copy(albums = management, albumsUnavailable = false, pendingAlbum = management.pending) }
        } catch (error: ApiException) {
            if (error.status == 404) _state.update { it.copy(albums = null, albumsUnavailable = true, pendingAlbum = albums.pendingAttempt()) } else throw error
        }
    }

    private suspend fun refreshAlbumViews() {
        // Each load is joined, so they run strictly in this order.
        loadAlbumManagement().join()
        _state.value.profile?.id?.let { targetMemberId ->
            loadProfilePhotos(targetMemberId).join()
            loadAlbumStatus(targetMemberId).join()
        }
        loadPhotos().join()
        loadWallet().join()
    }

    private fun syncPendingAlbum() {
        val pending = albums.pendingAttempt()
        // Keeps both pending fields equal; a null albums stays null.
        _state.update { state -> state.copy(albums = state.albums?.copy(pending = pending), pendingAlbum = pending) }
    }
}

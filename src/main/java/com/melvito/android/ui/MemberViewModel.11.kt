package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.MemberMedia
import com.melvito.android.domain.MemberRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel(
    private val repository: MemberRepository,
    private val media: MediaRepository,
    private val _state: MutableStateFlow<UiState>,
) : ViewModel() {

    val state: StateFlow<UiState> = _state.asStateFlow()

    fun requestSubtitles(id: String, provider: String, modelReference: String?): Job = operation {
        // The media configuration is reloaded even when the request or the photo reload fails.
        try {
            media.requestSubtitles(id, provider, modelReference)
            loadPhotos().join()
        } finally {
            loadMediaConfiguration().join()
        }
    }

    fun attachChatPhoto(id: String, bytes: ByteArray): Job = operation {
        val count = _state.value.chatAttachments[id].orEmpty().size
        // This snapshot count rejects a fifth photo before uploading; addChatAttachment checks the
        // cap again inside update, since two concurrent attaches can both pass here.
        if (count >= 4) throw IllegalStateException("Attach up to four photos.")
        val attachment = media.uploadChat(id, bytes, "image/jpeg")
        addChatAttachment(id, attachment)
    }

    fun loadUnboundChat(id: String): Job = operation {
        val unbound = media.unboundChat(id)
        _state.update { it.copy(unboundChat = unbound) }
    }

    // Only approved or pending photos of this conversation are kept, at most four and without duplicates.
    fun addChatAttachment(id: String, photo: MemberMedia) {
        if (photo.conversationId != id || photo.status !in listOf("approved", "pending_review")) return
        _state.update { current ->
            val current_photos = current.chatAttachments[id].orEmpty()
            // Returning current unchanged drops the photo, so with four attached a fifth is
            // ignored.
            if (current_photos.size >= 4 || current_photos.any { it.id == photo.id }) current
            else current.copy(chatAttachments = current.chatAttachments + (id to current_photos + photo))
        }
    }

    fun removeChatAttachment(id: String, photoId: String) {
        // The id key is written even when absent, leaving an empty list for it.
        _state.update { current ->
            current.copy(chatAttachments = current.chatAttachments + (id to current.chatAttachments[id].orEmpty().filterNot { it.id == photoId }))
        }
    }

    fun photoError(message: String) {
        _state.update { it.copy(photoError = message) }
    }
    fun deletePhoto(id: String): Job = operation {
        media.delete(id)
        // Joining makes the job finish only after the photo list reflects the deletion.
        loadPhotos().join()
    }

    fun requestAlbum(id: String): Job = operation {
        media.requestAlbum(id)
        // The notice is sent only after the request returns; with no collector this shared flow
        // drops it.
        _effects.emit(Effect.Notice("Private album request sent"))
    }

    fun decideAlbum(id: String, status: String): Job = operation {
        media.decideAlbum(id, status)
        loadPhotos().join()
    }

    fun showAlbumManagement(): Job = viewModelScope.launch {
        _effects.emit(Effect.Navigate("album-access"))
    }
    /**
     * Without replay, effects emitted before the screen collects are lost.
     */
    private val _effects = MutableSharedFlow<Effect>()
}

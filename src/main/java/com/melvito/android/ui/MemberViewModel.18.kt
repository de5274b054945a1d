package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.ProfileDraft
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

// This file shows part of the MemberViewModel class: the chat send action and the
// profile load and save actions. It uses these members declared in other parts:
//   private fun operation(block: suspend () -> Unit): Job
class MemberViewModel(
    internal val repository: MemberRepository
) : ViewModel() {
    internal var activeConversation: String? = null
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val _effects = MutableSharedFlow<Effect>()
    private var pendingMessage: Pair<String, String>? = null

    fun send(id: String): Job = viewModelScope.launch {
        val text = _state.value.composer.trim()
        val attachmentIds = _state.value.chatAttachments[id].orEmpty().map { it.id }
        if ((text.isBlank() && attachmentIds.isEmpty()) || _state.value.sending || _state.value.composerConversationId != id) return@launch
        // For id "c1", text "hi" and attachments a, b this gives "c1|hi|a,b".
        val fingerprint = "$id|$text|${attachmentIds.joinToString(",")}"
        // Reuse the client id of an identical unsent message so a retry is not sent twice
        val clientId = pendingMessage?.takeIf { it.first == fingerprint }?.second
            ?: UUID.randomUUID().toString().also { pendingMessage = fingerprint to it }
        _state.update { it.copy(sending = true, errorMessage = null) }
        try {
            repository.sendMessage(id, text, clientId, attachmentIds)
            // Cleared only after success, so a failed send keeps its client id for an identical
            // retry.
            pendingMessage = null
            val updated = repository.messages(id)
            // The user may switch conversation during the send, so messages and composer change
            // only if they still belong to id.
            _state.update { old -> old.copy(
                messages = if (activeConversation == id) updated else old.messages,
                composer = if (old.composerConversationId == id) "" else old.composer,
                chatAttachments = old.chatAttachments - id
            ) }
        } catch (e: CancellationException) {
            // Cancellation must propagate, or the generic catch below would swallow it and show it
            // as an error.
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(errorMessage = e.message) }
        } finally {
            // Runs on success, failure and cancellation, so sending never stays true.
            _state.update { it.copy(sending = false) }
        }
    }

    fun loadMine(): Job = operation {
        val mine = repository.myProfile()
        _state.update { it.copy(myProfile = mine) }
    }

    fun saveMine(draft: ProfileDraft): Job = operation {
        val mine = repository.saveProfile(draft)
        _state.update { it.copy(myProfile = mine) }
        _effects.emit(Effect.Notice("Saved to your account"))
    }
}

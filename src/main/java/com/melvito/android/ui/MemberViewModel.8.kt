package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.data.ApiException
import com.melvito.android.domain.MemberRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.launch

class MemberViewModel(private val repository: MemberRepository) : ViewModel() {
    var activeConversation: String? = null
    private var lastTyped = 0L
    private var typing: Job? = null
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state
    private val _effects = MutableSharedFlow<Effect>()
    fun beginConversation(profileId: String) = operation {
        val id = repository.createConversation(profileId)
        val conversations = repository.conversations()
        _state.updateAndGet { it.copy(conversations = conversations) }
        _effects.emit(Effect.Navigate("chat/$id"))
    }

    fun openConversation(id: String) = operation {
        val conversations = repository.conversations()
        // Stops here without navigating when the id is not in the fresh list.
        check(conversations.any { it.id == id }) { "Conversation unavailable." }
        _state.updateAndGet { it.copy(conversations = conversations) }
        _effects.emit(Effect.Navigate("chat/$id"))
    }

    fun refreshMessages(id: String) = operation {
        try {
            val messages = repository.messages(id)
            if (activeConversation == id) {
                // Mark the conversation read when it holds unread messages from someone else.
                if (messages.any { message -> message.senderId != _state.value.member?.id && message.readAt == null }) {
                    repository.markRead(id)
                }
            }
            _state.updateAndGet {
                // Results are applied only if this conversation is still open, so a slow response
                // never overwrites the messages of one opened since.
                if (activeConversation == id) it.copy(messages = messages) else it
            }
            maybeTranslateAutomatically(id)
        } catch (caught: ApiException) {
            if (caught.status == 403 || caught.status == 404) {
                _state.updateAndGet { state ->
                    if (activeConversation == id) state.copy(messages = emptyList()) else state
                }
            }
            // Rethrown so the failure still reaches the caller after the stale messages are
            // cleared.
            throw caught
        }
    }

    fun setComposer(text: String) {
        _state.updateAndGet { it.copy(composer = text) }
        lastTyped = System.currentTimeMillis()
        // Without an open conversation the text is kept but no presence is sent.
        val id = activeConversation ?: return
        // Only the newest keystroke's job survives: presence is sent 400 ms after typing stops,
        // then reset to false 4 s later.
        typing?.cancel()
        typing = viewModelScope.launch {
            delay(400)
            // A failed publish is swallowed so the later reset still runs.
            runCatching { publishPresence(id, text.isNotBlank()) }
            delay(4_000)
            runCatching { publishPresence(id, false) }
        }
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.data.ApiException
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.TranslationSettings
import com.melvito.android.domain.automaticTranslationCandidates
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel : ViewModel() {
    private val repository: MemberRepository
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private var activeConversation: String? = null

    fun translate(id: String, conversationId: String) =
        operation {
            val target = _state.value.translationSettings?.targetLanguage
                ?: if (Locale.getDefault().language == "th") "th" else "en"
            repository.translateMessage(id, target)
            // Waiting on the refresh means the operation finishes only once the translated message
            // is in state.
            refreshMessages(conversationId).join()
        }

    private var automaticTranslation: Job? = null

    private var automaticLocallyBlocked = false

    private val automaticAttempts = java.util.LinkedHashSet<String>()

    fun loadTranslationSettings() =
        operation {
            val settings = try { repository.translationSettings() } catch (e: ApiException) {
                // A 404 means no settings are stored yet, so defaults are used; other API errors
                // propagate.
                if (e.status == 404) TranslationSettings() else throw e
            }
            _state.update { it.copy(translationSettings = settings) }
            activeConversation?.let(::maybeTranslateAutomatically)
        }

    fun saveTranslationSettings(value: TranslationSettings, processingConsent: Boolean) =
        operation {
            // Stop any running automatic translation before saving.
            automaticTranslation?.cancel()
            // Blocking before the save stops automatic passes at once, and the block stays if the
            // save throws.
            if (!value.automatic) automaticLocallyBlocked = true
            val confirmed = repository.saveTranslationSettings(value, processingConsent)
            _state.update { it.copy(translationSettings = confirmed) }
            // Only a server-confirmed automatic setting lifts the block.
            if (confirmed.automatic) automaticLocallyBlocked = false
            activeConversation?.let(::maybeTranslateAutomatically)
        }

    private fun maybeTranslateAutomatically(conversationId: String) {
        val settings = _state.value.translationSettings ?: return
        val viewerId = _state.value.member?.id ?: return
        if (activeConversation != conversationId || automaticLocallyBlocked) return
        // Only one automatic pass runs at a time; a call made during it is dropped, not queued.
        if (automaticTranslation?.isActive == true) return
        val candidates = automaticTranslationCandidates(
            settings,
            _state.value.messages,
            viewerId,
            automaticAttempts,
        )
        if (candidates.isEmpty()) return
        // Candidates are translated one after another.
        automaticTranslation = viewModelScope.launch {
            candidates.forEach { message ->
                if (activeConversation != conversationId || automaticLocallyBlocked) return@launch
                // A failed translation is skipped so the rest still run.
                runCatching { repository.translateMessage(message.id, settings.targetLanguage) }
            }
            if (activeConversation == conversationId) {
                runCatching { repository.messages(conversationId) }
                    .onSuccess { latest ->
                        if (activeConversation == conversationId && !automaticLocallyBlocked) {
                            _state.update { it.copy(messages = latest) }
                        }
                    }
            }
        }
    }

    fun beginCall(profileId: String) =
        operation {
            val conversationId = repository.createConversation(profileId)
            calls.request(conversationId)
        }
}

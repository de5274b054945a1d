/*
 * Asks the repository to translate each candidate message automatically, in order; if at least one
 * succeeds and the conversation is still active, it reloads that thread into state.
 */
package com.melvito.android.ui

import com.melvito.android.domain.Message
import com.melvito.android.domain.TranslationSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MemberViewModel.translateCandidates(
    candidates: List<Message>,
    id: String,
    settings: TranslationSettings,
) {
    var translated = false
    for (message in candidates) {
        // Checked again per message, since each suspending request can outlast a conversation,
        // block or settings change.
        if (
            activeConversation != id ||
            automaticLocallyBlocked ||
            _state.value.translationSettings != settings
        ) break
        // Recorded before the request, so failed attempts are kept too.
        automaticAttempts += "${message.id}|${settings.targetLanguage}"
        // Caps the recorded keys at 500, dropping from the front of the collection's order.
        while (automaticAttempts.size > 500) automaticAttempts.remove(automaticAttempts.first())
        try {
            repository.translateMessage(message.id, settings.targetLanguage, automatic = true)
            translated = true
        } catch (e: CancellationException) {
            throw e // structured concurrency: never swallow cancellation
        } catch (_: Exception) {
            // Stop translating after the first failure.
            break
        }
    }
    if (translated && activeConversation == id) {
        val thread = try {
            repository.messages(id)
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            null
        }
        if (thread != null) {
            // Checked again inside update, since the conversation may change while messages load.
            _state.update { s -> if (activeConversation == id) s.copy(messages = thread) else s }
        }
    }
}

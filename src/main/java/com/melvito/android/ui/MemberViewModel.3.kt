package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.R
import com.melvito.android.calling.CallCoordinator
import com.melvito.android.data.PlatformRealtime
import com.melvito.android.domain.Member
import com.melvito.android.domain.MemberRepository
import com.melvito.android.push.PushCoordinator
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class MemberViewModel(
    private val repository: MemberRepository,
    private val realtime: PlatformRealtime,
    private val calls: CallCoordinator,
    private val push: PushCoordinator,
) : ViewModel() {

    private var activeConversation: String? = null
    private var automaticTranslation: Job? = null
    private var lastTyped: Long = 0L
    private var presence: Job? = null
    private var stream: Job? = null
    private var typing: Job? = null

    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    fun confirmRecovery(email: String, code: String, password: String): Job = operation {
        repository.confirmRecovery(email, code, password)
        _state.update { it.copy(statusMessage = R.string.recovery_complete) }
    }

    fun resendVerification(): Job = operation {
        // Without a pending challenge the call ends with no status message.
        val verificationId = _state.value.challenge?.verificationId ?: return@operation
        repository.resendVerification(verificationId)
        _state.update { it.copy(statusMessage = R.string.verification_resent) }
    }

    fun verify(code: String): Job = operation {
        val id = _state.value.challenge?.verificationId ?: return@operation
        val member = repository.verify(id, code)
        // Clearing the challenge makes later resend and verify calls return early.
        _state.update { it.copy(member = member, challenge = null) }
        startRealtime(member)
        loadHome()
    }

    private fun startRealtime(member: Member) {
        // Cancels the previous collector first, because verifying again would otherwise deliver
        // each event twice.
        stream?.cancel()
        calls.refreshIncoming()
        push.scheduleRegistration()
        stream = viewModelScope.launch {
            realtime.events(member.id)
                .catch { error -> onRealtimeFailure(error) }
                .collect { event -> onRealtimeEvent(member, event) }
        }
    }

    fun enterConversation(id: String) {
        activeConversation = id
        _state.update { state ->
            state.copy(
                messages = emptyList(),
                composer = if (state.composerConversationId == id) state.composer else "",
                remoteTypingAt = 0L,
                conversationId = id,
            )
        }
        loadTranslationSettings()
        refreshMessages(id)
        // Only one heartbeat runs at a time, for the latest conversation.
        presence?.cancel()
        // Heartbeat: republish presence every 20 s, flagged as typing if a key was pressed in the last 4 s.
        presence = viewModelScope.launch {
            while (isActive) {
                // runCatching keeps one failed publish from ending the loop. While lastTyped is
                // still 0 the difference is the whole clock value, so typing is reported false.
                runCatching { publishPresence(id, System.currentTimeMillis() - lastTyped < 4000L) }
                delay(20000L)
            }
        }
    }

    fun leaveConversation(id: String) {
        // A late leave for an earlier conversation is ignored, so it cannot cancel the jobs of the
        // one entered since.
        if (activeConversation == id) {
            activeConversation = null
            automaticTranslation?.cancel()
            presence?.cancel()
            typing?.cancel()
            viewModelScope.launch {
                runCatching { realtime.presence(id, false) }
            }
        }
    }
}

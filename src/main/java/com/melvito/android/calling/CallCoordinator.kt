package com.melvito.android.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import androidx.core.telecom.CallControlScope
import androidx.core.telecom.CallsManager
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.PreferencesRepository
import com.melvito.android.domain.CallRepository
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.MemberRepository
import io.livekit.android.LiveKit
import io.livekit.android.room.Room
import io.livekit.android.util.LoggingLevel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

class CallCoordinator(
    private val context: Context,
    private val repository: CallRepository,
    private val credentials: CredentialStore,
    private val members: MemberRepository,
    private val preferences: PreferencesRepository
) : IncludedMeetingMedia {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and Main.immediate runs
     * each launch on the main thread without an extra dispatch when already there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()
    private val _incoming = MutableStateFlow<MemberCall?>(null)
    val incoming: StateFlow<MemberCall?> = _incoming.asStateFlow()
    /**
     * The one-slot buffer lets a single request be emitted without suspending while collectors
     * catch up.
     */
    private val _open = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val openRequests: SharedFlow<String> = _open.asSharedFlow()
    private val joinLock = Mutex()
    private val callsManager = CallsManager(context)
    private var appForeground = false
    private var closing = false
    private var systemMuted = false
    private var connecting: Job? = null
    private var monitor: Job? = null
    private var roomEvents: Job? = null
    private var stats: Job? = null
    private var telecomJob: Job? = null
    private var telecomScope: CallControlScope? = null
    private var terminalBilling: Job? = null

    init {
        LiveKit.setLoggingLevel(LoggingLevel.OFF)
        LiveKit.setEnableWebRTCLogging(false)
    }

    var room: Room? = null
        private set

    fun setAppForeground(value: Boolean) {
        appForeground = value
    }

    fun clearError() {
        _state.update { it.copy(error = null) }
    }

    private suspend fun notifyIncoming(call: MemberCall) {
        // Calls tied to an appointment never raise an incoming notification.
        if (call.appointment != null) return
        val preferences = preferences.pushPreferences.first()
        if (preferences.calls) CallNotifications.incoming(context, call.id, call.expiresAt)
    }

    private fun permitted(video: Boolean = true) =
        buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED }

    // Runs one operation at a time, marking the state busy and reporting failures as the state's error.
    private fun launchOperation(block: suspend () -> Unit): Job = scope.launch {
        // A second operation started while one is busy is dropped, not queued.
        if (_state.value.busy) return@launch
        _state.update { it.copy(error = null, busy = true) }
        try {
            block()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = e.message ?: "The call could not be completed.") }
        } finally {
            _state.update { it.copy(busy = false) }
        }
    }

    fun request(conversationId: String) = launchOperation {
        // A call already ended on the device no longer blocks a new request.
        if (_state.value.call?.active == true && !_state.value.deviceEnded) {
            throw IllegalStateException("End your current call first.")
        }
        val catalogue = repository.catalogue(conversationId)
        // If no conversation matches, the partner name is an empty string.
        val partner = members.conversations().firstOrNull { it.id == conversationId }?.profile?.name.orEmpty()
        // This replaces the whole state, dropping the previous call's fields; busy stays true
        // until the finally block clears it.
        _state.value = CallUiState(
            partnerName = partner,
            activeCallId = conversationId,
            catalogue = catalogue,
            busy = true
        )
        // The terms screen is requested only after the catalogue loads; a failure above skips it.
        _open.emit("terms")
    }
}

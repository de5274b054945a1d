/*
 * Holds every member-facing screen's state in one UiState flow and carries out sign-in, discovery,
 * chat, media, paid albums, service cases, placements, gifts, referrals, earnings and account
 * actions through the injected repositories. One-off navigation and notices go out on a separate
 * effects flow. Most public actions run inside operation, which sets the busy flag, reports
 * failures as an error message and ends the session when a signed-in member's request is rejected
 * with 401; service-case actions use serviceOperation and its own flags instead. Once a member is
 * known, startRealtime collects realtime events that update connection and typing state and
 * trigger reloads. Many loads capture the member id first and drop their result if another member
 * signed in meanwhile, and clearSession cancels the running jobs and resets the mutable fields
 * before logout or deletion replaces the state.
 */
package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melvito.android.AppContainer
import com.melvito.android.R
import com.melvito.android.billing.PlayBillingCoordinator
import com.melvito.android.calling.CallCoordinator
import com.melvito.android.data.ApiException
import com.melvito.android.data.PlatformRealtime
import com.melvito.android.domain.AlbumAccessRepository
import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.AlbumSettings
import com.melvito.android.domain.AlbumStatus
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.EarningsRepository
import com.melvito.android.domain.GiftRepository
import com.melvito.android.domain.MatchPreferences
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.Member
import com.melvito.android.domain.MemberFeatures
import com.melvito.android.domain.MemberMedia
import com.melvito.android.domain.MemberPlacement
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberServiceCase
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest
import com.melvito.android.domain.PaidAppointmentsRepository
import com.melvito.android.domain.PlacementDisplay
import com.melvito.android.domain.PlacementProduct
import com.melvito.android.domain.PlacementRepository
import com.melvito.android.domain.PlacementSnapshot
import com.melvito.android.domain.PlatformEvent
import com.melvito.android.domain.Profile
import com.melvito.android.domain.ProfileDraft
import com.melvito.android.domain.ProfileFilters
import com.melvito.android.domain.ReferralProgramme
import com.melvito.android.domain.ReferralRepository
import com.melvito.android.domain.Registration
import com.melvito.android.domain.RestrictedCreditsRepository
import com.melvito.android.domain.SchedulingRepository
import com.melvito.android.domain.ServiceActionResult
import com.melvito.android.domain.ServiceMessage
import com.melvito.android.domain.ServiceOffer
import com.melvito.android.domain.TranslationSettings
import com.melvito.android.domain.advancedFilterKeys
import com.melvito.android.domain.automaticTranslationCandidates
import com.melvito.android.domain.hasAdvancedFilters
import com.melvito.android.domain.placementKinds
import com.melvito.android.push.PushCoordinator
import java.time.Instant
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * restrictedCredits defaults to null, and delete then skips erasing its pending data for the
 * account. Factory passes whatever the container holds for it.
 */
class MemberViewModel(
    internal val repository: MemberRepository,
    private val realtime: PlatformRealtime,
    val calls: CallCoordinator,
    private val media: MediaRepository,
    private val push: PushCoordinator,
    internal val scheduling: SchedulingRepository,
    private val billing: PlayBillingCoordinator,
    private val gifts: GiftRepository,
    private val referrals: ReferralRepository,
    private val earnings: EarningsRepository,
    internal val placements: PlacementRepository,
    private val albums: AlbumAccessRepository,
    private val services: MemberServicesRepository,
    private val paidAppointments: PaidAppointmentsRepository,
    private val restrictedCredits: RestrictedCreditsRepository? = null
) : ViewModel() {
    /**
     * Every change goes through update with copy, so coroutines that finish in any order each
     * change only their own fields. The whole state is replaced only on logout, deletion or a
     * rejected session.
     */
    @Suppress("PropertyName")
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    /**
     * The flow has no replay, so an effect emitted while nothing collects it is lost. With a
     * collector that lags, the four-slot buffer fills and emit suspends the sending coroutine.
     */
    private val _effects = MutableSharedFlow<Effect>(extraBufferCapacity = 4)
    val effects = _effects.asSharedFlow()
    /**
     * Events are pushed with tryEmit, so when a slow collector has filled the 32 slots the event
     * is dropped here. The call coordinator still receives it.
     */
    private val _platformEvents = MutableSharedFlow<PlatformEvent>(extraBufferCapacity = 32)
    val platformEvents = _platformEvents.asSharedFlow()
    /**
     * Holds the fingerprint of the last unsent message with its client id, so a retry of the same
     * text and attachments reuses the id. It is cleared after a successful send and on logout.
     */
    private var pendingMessage: Pair<String, String>? = null
    /**
     * Id of the member who consented to online presence for a placement. placementForegroundTick
     * keeps the lease alive only while this equals the signed-in member.
     */
    private var onlineConsentOwner: String? = null
    /**
     * Id of the open chat, or null. Message results, typing events and automatic translation are
     * applied only while it matches their conversation.
     */
    internal var activeConversation: String? = null
    /**
     * Set while saving settings with automatic translation off, and cleared once the server
     * confirms automatic translation is on. While it is true, maybeTranslateAutomatically starts
     * nothing.
     */
    internal var automaticLocallyBlocked = false
    /**
     * Only one automatic translation job runs at a time, because maybeTranslateAutomatically
     * returns while this job is active.
     */
    private var automaticTranslation: Job? = null
    /**
     * Set from outside through setPlacementForeground. Online spotlight consent and the presence
     * tick both require it.
     */
    private var placementForeground = false
    /**
     * Number of service reads still running. serviceLoading stays true until it drops back to
     * zero.
     */
    private var serviceReadCount = 0
    /**
     * Passed to automaticTranslationCandidates on each check and emptied by clearSession.
     */
    internal val automaticAttempts = LinkedHashSet<String>()
    /**
     * The stream, presence and typing jobs are each cancelled before they are replaced, so at most
     * one of each runs.
     */
    private var stream: Job? = null
    private var presence: Job? = null
    private var typing: Job? = null
    /**
     * Time of the last composer edit. The presence heartbeat reports typing if it is under 4 s
     * old.
     */
    private var lastTyped = 0L
    /**
     * Time the last presence update finished. It is read and written only inside presenceLock.
     */
    private var lastPresence = 0L
    /**
     * Serialises publishPresence, so the typing debounce and the heartbeat cannot both publish
     * inside the 1.1 s spacing.
     */
    private val presenceLock = Mutex()

    /**
     * Restoring runs as an operation, so a failure still clears restoring and shows a message.
     * With no saved session, a pending verification challenge is restored so the code screen can
     * resume.
     */
    init {
        operation {
            val restored = repository.restoreSession()
            _state.update {
                it.copy(member = restored, restoring = false,
                    challenge = if (restored == null) repository.pendingVerification() else null)
            }
            if (restored != null) {
                startRealtime(restored)
                loadHome()
            }
        }
    }

    // Presence updates are sent at least 1.1 s apart.
    private suspend fun publishPresence(id: String, typing: Boolean) = presenceLock.withLock {
        // Example: if the last update finished 400 ms ago, the call waits 700 ms. A second caller
        // waits for the lock and then measures from the new lastPresence, so it waits the full
        // spacing.
        val elapsedMilliseconds =
            System.currentTimeMillis() - lastPresence

        if (elapsedMilliseconds < 1_100L) {
            delay(1_100L - elapsedMilliseconds)
        }

        // If this throws, lastPresence keeps its old value and withLock releases the lock, so the
        // next call is not held back.
        realtime.presence(id, typing)
        // The time is taken after the send finishes, so the spacing is counted from completion,
        // not from the start.
        lastPresence = System.currentTimeMillis()
    }

    // Runs a user action with the busy flag set and turns failures into a message.
    private fun operation(block: suspend () -> Unit): Job {
        // Returns the launched Job so that callers can join one operation from another and run
        // steps in order. Because operation catches every non-cancellation failure, a joined job
        // completes normally even when its block failed.
        return viewModelScope.launch {
            _state.update { state -> state.copy(busy = true, error = null) }
            try {
                block()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                // Losing advanced search is reflected in features right away, and the error
                // message is still shown below.
                if (error is ApiException && error.code == "advanced_search_required") {
                    refreshFeatures()
                }
                // Failures that are not API errors, are not 401, or happen with no signed-in
                // member only set the message. For example, a 401 from login leaves the state as
                // it is and shows the error.
                if (error !is ApiException || error.status != 401 || _state.value.member == null) {
                    _state.update { state ->
                        state.copy(restoring = false, error = error.message ?: "Please try again.")
                    }
                } else {
                    // A rejected session of a signed-in member ends the session and resets the state.
                    clearSession()
                    // clearSession skips the job running this block, so this coroutine goes on to
                    // log out and replace the state, keeping only the error text.
                    repository.logout()
                    _state.value = UiState(restoring = false, error = error.message)
                }
            } finally {
                // profileLoading is cleared here as well, so a failed loadProfile does not leave
                // its spinner on.
                _state.update { state -> state.copy(busy = false, profileLoading = false) }
            }
        }
    }

    /**
     * Follows the same order as login and verify: store the member, start realtime, then load
     * home. All three run in one operation, so a home load failure is reported as that sign-in's
     * error.
     */
    fun signIn(): Job {
        return operation {
            val member = repository.developmentSignIn()
            _state.update { state -> state.copy(member = member) }
            startRealtime(member)
            loadHome()
        }
    }

    /**
     * Credentials go straight to the repository, and a rejected login is shown through operation's
     * error path without ending any session.
     */
    fun login(email: String, password: String): Job {
        return operation {
            val member = repository.login(email, password)
            _state.update { state -> state.copy(member = member) }
            startRealtime(member)
            loadHome()
        }
    }

    /**
     * Registration yields only a verification challenge. The member is set later by verify.
     */
    fun register(registration: Registration): Job {
        return operation {
            val challenge = repository.register(registration)
            _state.update { state -> state.copy(challenge = challenge) }
        }
    }

    /**
     * Runs synchronously rather than as an operation and clears the challenge, error and notice
     * together, so the sign-in screen starts clean.
     */
    fun cancelVerification() {
        repository.cancelVerification()
        _state.update { state ->
            state.copy(error = null, challenge = null, authNotice = null)
        }
    }

    /**
     * authNotice holds a string resource id, not text, so the screen resolves it in the current
     * locale.
     */
    fun requestRecovery(email: String): Job {
        return operation {
            repository.requestRecovery(email)
            _state.update { state -> state.copy(authNotice = R.string.recovery_requested) }
        }
    }

    fun confirmRecovery(email: String, code: String, password: String): Job = operation {
        repository.confirmRecovery(email, code, password)
        _state.update { it.copy(authNotice = R.string.recovery_complete) }
    }

    /**
     * With no challenge it returns silently. The returned challenge replaces the old one, so a
     * later verify uses the id the server just issued.
     */
    fun resendVerification(): Job = operation {
        val verificationId = _state.value.challenge?.verificationId ?: return@operation
        val challenge = repository.resendVerification(verificationId)
        _state.update { it.copy(challenge = challenge, authNotice = R.string.verification_resent) }
    }

    /**
     * The challenge is cleared only after the code is accepted, so a wrong code keeps the member
     * on the verification screen.
     */
    fun verify(code: String): Job = operation {
        val id = _state.value.challenge?.verificationId ?: return@operation
        val member = repository.verify(id, code)
        _state.update { it.copy(member = member, challenge = null) }
        startRealtime(member)
        loadHome()
    }

    /**
     * The previous stream is cancelled first so only one collector runs per member. catch handles
     * only failures from the events flow. After one the flow ends, and it is not restarted here.
     */
    private fun startRealtime(member: Member) {
        stream?.cancel()
        calls.refreshIncoming()
        push.scheduleRegistration()
        stream = viewModelScope.launch {
            realtime.events(member.id)
                .catch { error -> onRealtimeFailure(error) }
                .collect { event -> onRealtimeEvent(member, event) }
        }
    }

    /**
     * Every event also goes to platformEvents and to the call coordinator. Typing from the other
     * member of the open conversation shows for a few seconds, and a message event reloads that
     * conversation and the inbox.
     */
    private fun onRealtimeEvent(member: Member, event: PlatformEvent) {
        // Forwarded before any filtering, so subscribers and the call coordinator also see events
        // for conversations that are not open.
        _platformEvents.tryEmit(event)
        calls.receiveEvent(event)
        val conversationId = event.conversationId
        when {
            event.type == "stream.connected" -> _state.update { it.copy(realtimeConnected = true) }
            event.type == "stream.disconnected" -> _state.update { it.copy(realtimeConnected = false) }
            // Events for other conversations or from the member themself are ignored. Example:
            // typing true at time t sets typingUntil to t + 6000, a repeat pushes it forward, and
            // false sets it to 0.
            event.type.startsWith("presence") || event.type.startsWith("typing") -> {
                // The sender repeats typing while it lasts and reports false once it stops.
                if (conversationId == activeConversation && event.memberId != member.id && event.typing != null) {
                    _state.update { it.copy(typingUntil = if (event.typing) System.currentTimeMillis() + 6_000L else 0L) }
                }
            }
            event.type.startsWith("message") -> {
                // Only the open conversation reloads its messages, while the inbox reloads for any
                // message event. A failed inbox reload is ignored and keeps the old list.
                if (conversationId != null && conversationId == activeConversation) refreshMessages(conversationId)
                viewModelScope.launch {
                    runCatching { repository.conversations() }.onSuccess { list -> _state.update { it.copy(conversations = list) } }
                }
            }
            // Album or media changes may grant or withdraw access, so private photo paths are
            // hidden and reloaded.
            event.type.startsWith("album") || event.type.startsWith("media") -> revalidatePrivateMedia()
        }
    }

    // The stream gave up: a rejected session ends it as an operation's 401 does.
    private fun onRealtimeFailure(error: Throwable) {
        _state.update { it.copy(realtimeConnected = false) }
        // Re-throwing inside an operation reuses its 401 handling, which clears the session only
        // while a member is signed in.
        if (error is ApiException && error.status == 401) operation { throw error }
    }

    /**
     * The composer text is kept when the member returns to the conversation it was typed in, and
     * old messages are cleared so another chat's messages never show here while loading.
     */
    fun enterConversation(id: String) {
        activeConversation = id
        _state.update { state ->
            state.copy(
                messages = emptyList(),
                composer = if (state.composerConversationId == id) state.composer else "",
                typingUntil = 0L,
                composerConversationId = id,
            )
        }
        loadTranslationSettings()
        refreshMessages(id)
        presence?.cancel()
        // Heartbeat: republish presence every 20 s, flagged as typing if a key was pressed in the last 4 s.
        presence = viewModelScope.launch {
            // runCatching keeps one failed publish from ending the loop. The loop stops when
            // leaveConversation or clearSession cancels the job.
            while (isActive) {
                runCatching { publishPresence(id, System.currentTimeMillis() - lastTyped < 4000L) }
                delay(20000L)
            }
        }
    }

    /**
     * Acting only when the id matches keeps a late leave from an older screen from stopping a
     * newer conversation. The final presence update calls realtime directly, outside the
     * presenceLock spacing.
     */
    fun leaveConversation(id: String) {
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

    // Features are optional: only an expired session (401) is propagated, any other failure yields null.
    private suspend fun readFeatures(): MemberFeatures? =
        try {
            repository.features()
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            if (error.status == 401) throw error
            null
        } catch (_: Exception) {
            null
        }

    /**
     * A failure of the features read is tolerated, but a conversations failure propagates to the
     * calling operation before anything is reset.
     */
    private suspend fun loadHome() {
        val features = readFeatures()
        val conversations = repository.conversations()
        // Discovery is skipped when saved requirements are restricted, or when advanced
        // filters are set without the advanced search feature.
        val blocked = features?.restrictedSavedRequirements == true ||
            (features?.advancedSearch != true && _state.value.filters.hasAdvancedFilters())
        // Results from the previous discovery and paid placements are cleared before loading, so
        // that when discovery is blocked or fails nothing stale is left on screen.
        _state.update {
            it.copy(
                profiles = emptyList(),
                conversations = conversations,
                features = features,
                paidProfiles = emptyMap(),
                paidProfilesEnabled = false,
                paidProfilesUnavailable = false,
            )
        }
        if (blocked) return
        try {
            val filters = _state.value.filters
            val profiles = repository.discover(filters)
            _state.update { it.copy(profiles = profiles) }
            loadPaidProfiles(filters)
        } catch (error: ApiException) {
            // Only the advanced-search error is absorbed. Features are read again and the list
            // stays empty, while any other API error goes to the caller.
            if (error.code != "advanced_search_required") throw error
            val current = readFeatures()
            _state.update {
                it.copy(
                    profiles = emptyList(),
                    features = current,
                )
            }
        }
    }

    private suspend fun loadPaidProfiles(filters: ProfileFilters) {
        // With no signed-in member, paid profiles are left untouched.
        val owner = _state.value.member?.id ?: return
        try {
            // Every placement kind is fetched in parallel.
            val values = coroutineScope {
                placementKinds.associateWith { kind ->
                    async { loadPlacement(this@MemberViewModel, kind, filters) }
                }.mapValues { it.value.await() }
            }
            // Drop the result if the member or the filters changed meanwhile.
            if (_state.value.member?.id != owner || _state.value.filters != filters) return
            _state.update { state ->
                state.copy(
                    paidProfiles = values.mapValues { it.value.items },
                    paidProfilesEnabled = values.values.any { it.enabled },
                    paidProfilesUnavailable = false,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiException) {
            // Auth failures are re-thrown; any other failure hides the panel.
            if (e.status == 401) throw e
            if (e.code == "advanced_search_required") {
                refreshFeatures()
            }
            _state.update {
                it.copy(
                    paidProfiles = emptyMap(),
                    paidProfilesEnabled = false,
                    paidProfilesUnavailable = true,
                )
            }
        } catch (e: Exception) {
            _state.update {
                it.copy(
                    paidProfiles = emptyMap(),
                    paidProfilesEnabled = false,
                    paidProfilesUnavailable = true,
                )
            }
        }
    }

    /**
     * Launched directly rather than through operation, so it does not touch the busy flag or the
     * error message.
     */
    fun refreshFeatures() = viewModelScope.launch {
        val memberId = _state.value.member?.id ?: return@launch
        try {
            val previousFeatures = _state.value.features
            val nextFeatures = readFeatures()
            // Drop the result if another member signed in meanwhile.
            if (_state.value.member?.id != memberId) return@launch
            // Example: advanced search was off, the saved requirements included advanced ones, and
            // the current filters have no advanced keys. Access still counts as withdrawn, and
            // both lists are cleared.
            val requirementAccessWithdrawn = nextFeatures?.restrictedSavedRequirements == true ||
                (nextFeatures?.advancedSearch != true &&
                    (_state.value.filters.hasAdvancedFilters() || previousFeatures?.savedAdvancedRequirements == true))
            _state.update {
                it.copy(
                    features = nextFeatures,
                    profiles = if (requirementAccessWithdrawn) emptyList() else it.profiles,
                    paidProfiles = if (requirementAccessWithdrawn) emptyMap() else it.paidProfiles,
                )
            }
            // Gaining advanced search reloads home in a new operation, so discovery runs with the
            // newly allowed filters.
            if (previousFeatures?.advancedSearch != true && nextFeatures?.advancedSearch == true) operation { loadHome() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            // readFeatures lets only a 401 or a cancellation out, so this branch ends the session
            // through operation. Other API failures are dropped.
            if (error.status == 401) operation {
                throwFeaturesFailure(error)
            }
        }
    }

    fun refreshPaidProfiles() = viewModelScope.launch {
        // Runs outside operation, and with no member it does nothing.
        if (_state.value.member == null) return@launch
        // Paid profiles are cleared instead of loaded while saved requirements are restricted
        // or advanced filters are set without advanced search.
        if (_state.value.features?.restrictedSavedRequirements == true ||
            (_state.value.features?.advancedSearch != true && _state.value.filters.hasAdvancedFilters())
        ) {
            _state.update { it.copy(paidProfiles = emptyMap()) }
            return@launch
        }
        try {
            // loadPaidProfiles absorbs every failure except a 401 and cancellation, so only a 401
            // reaches the catch below.
            loadPaidProfiles(_state.value.filters)
        } catch (error: CancellationException) {
            throw error
        } catch (error: ApiException) {
            if (error.status == 401) operation {
                throwPaidProfilesFailure(error)
            }
        }
    }

    fun clearAdvancedFilters() = operation {
        // Keep every filter except the advanced ones.
        _state.update {
            // Keys outside advancedFilterKeys are kept with their values, and home reloads with
            // the narrower filters.
            it.copy(filters = it.filters.copy(advanced = it.filters.advanced.filterKeys { key ->
                key !in advancedFilterKeys
            }))
        }
        loadHome()
    }

    fun clearSavedAdvancedRequirements() = operation {
        // The preferences returned by the server replace the local ones before home reloads, so
        // discovery uses the cleared requirements.
        val cleared = repository.clearAdvancedRequirements()
        _state.update { it.copy(matchPreferences = cleared) }
        loadHome()
    }

    /**
     * Each navigation is emitted from a launched coroutine because emit can suspend when the
     * buffer is full.
     */
    fun showMatchPreferences() = viewModelScope.launch { _effects.emit(Effect.Navigate("preferences")) }
    fun showMemberships() = viewModelScope.launch { _effects.emit(Effect.Navigate("subscriptions")) }

    fun showPlacements() = viewModelScope.launch {
        _effects.emit(Effect.Navigate("placements"))
    }

    fun refresh() = operation {
        loadHome()
    }

    fun applyFilters(filters: ProfileFilters) = operation {
        // Filters are stored before loading, so loadPaidProfiles can check its result against
        // them.
        _state.update { it.copy(filters = filters) }
        loadHome()
    }

    fun loadSaved() = operation {
        val saved = repository.favourites()
        _state.update {
            it.copy(saved = saved)
        }
    }

    fun loadConversations() = operation {
        val conversations = repository.conversations()
        _state.update {
            it.copy(conversations = conversations)
        }
    }

    fun loadProfile(id: String) = operation {
        // Clear the previous profile and its photos before loading the new one
        _state.update { it.copy(profile = null, profileLoading = true, profilePhotos = emptyList()) }
        val profile = repository.profile(id)
        _state.update { it.copy(profile = profile, profileLoading = false) }
        // Photos and album status start as separate operations that are not joined, so each
        // reports its own failure and this operation ends without waiting for them.
        loadProfilePhotos(id)
        loadAlbumStatus(id)
    }

    fun toggleFavourite(profile: Profile) = operation {
        // The new value is the flip of the passed profile's flag, not of the current state. The
        // same flipped value is written to the discovery list, the open profile and every paid
        // list.
        repository.setFavourite(
            profile.id,
            !profile.isFavourite,
        )
        val saved = repository.favourites()
        _state.update { state ->
            state.copy(
                profiles =
                state.profiles.map {
                    if (it.id ==
                        profile.id
                    ) {
                        it.copy(isFavourite = !profile.isFavourite)
                    } else {
                        it
                    }
                },
                saved = saved,
                profile =
                state.profile?.let {
                    if (it.id ==
                        profile.id
                    ) {
                        it.copy(isFavourite = !profile.isFavourite)
                    } else {
                        it
                    }
                },
                paidProfiles =
                state.paidProfiles.mapValues { (_, list) ->
                    list.map { p ->
                        if (p.profile.id == profile.id) {
                            p.copy(
                                profile =
                                p.profile.copy(isFavourite = !profile.isFavourite),
                            )
                        } else {
                            p
                        }
                    }
                },
            )
        }
    }

    fun beginConversation(profileId: String) = operation {
        // The inbox is reloaded before navigating, so the chat screen finds the new conversation
        // in the state.
        val id = repository.createConversation(profileId)
        val conversations = repository.conversations()
        _state.updateAndGet { it.copy(conversations = conversations) }
        _effects.emit(Effect.Navigate("chat/$id"))
    }

    fun openConversation(id: String) = operation {
        val conversations = repository.conversations()
        // A conversation that is not among the member's conversations fails here with that
        // message, and no navigation is emitted.
        check(conversations.any { it.id == id }) { "Conversation unavailable." }
        _state.updateAndGet { it.copy(conversations = conversations) }
        _effects.emit(Effect.Navigate("chat/$id"))
    }

    fun refreshMessages(id: String) = operation {
        try {
            val messages = repository.messages(id)
            // Messages are marked read only while the conversation is open and holds unread
            // messages from another sender.
            if (activeConversation == id) {
                // Mark the conversation read when it holds unread messages from someone else.
                if (messages.any { message -> message.senderId != _state.value.member?.id && message.readAt == null }) {
                    repository.markRead(id)
                }
            }
            // The result is stored only if the conversation is still open after the network call,
            // so a late answer cannot overwrite another chat.
            _state.updateAndGet {
                if (activeConversation == id) it.copy(messages = messages) else it
            }
            maybeTranslateAutomatically(id)
        } catch (caught: ApiException) {
            // Forbidden or missing conversations clear the open message list, and the error is
            // still re-thrown so operation shows it.
            if (caught.status == 403 || caught.status == 404) {
                _state.updateAndGet { state ->
                    if (activeConversation == id) state.copy(messages = emptyList()) else state
                }
            }
            throw caught
        }
    }

    fun setComposer(text: String) {
        // lastTyped is updated even with no open conversation, and only then does the call return.
        _state.updateAndGet { it.copy(composer = text) }
        lastTyped = System.currentTimeMillis()
        val id = activeConversation ?: return
        typing?.cancel()
        // Debounce: each keystroke restarts the job. Example: after typing "hi", typing true goes
        // out 400 ms later and false about 4 s after that. Blank text publishes false at once.
        typing = viewModelScope.launch {
            delay(400)
            runCatching { publishPresence(id, text.isNotBlank()) }
            delay(4_000)
            runCatching { publishPresence(id, false) }
        }
    }

    fun translate(id: String, conversationId: String) =
        operation {
            // Example: with no saved target and a device locale of "th" the target is "th", and
            // with any other locale it is "en".
            val target = _state.value.translationSettings?.targetLanguage
                ?: if (Locale.getDefault().language == "th") "th" else "en"
            repository.translateMessage(id, target)
            // Joining keeps the busy flag set until the translated messages have been reloaded.
            refreshMessages(conversationId).join()
        }

    fun loadTranslationSettings() =
        operation {
            val settings = try { repository.translationSettings() } catch (e: ApiException) {
                // A 404 means there are no saved settings yet, so defaults are used instead of an
                // error.
                if (e.status == 404) TranslationSettings() else throw e
            }
            _state.update { it.copy(translationSettings = settings) }
            activeConversation?.let(::maybeTranslateAutomatically)
        }

    fun saveTranslationSettings(value: TranslationSettings, processingConsent: Boolean) =
        operation {
            // Stop any running automatic translation before saving.
            automaticTranslation?.cancel()
            // The block is set before the request, so a message refresh during the save cannot
            // start automatic translation that was just turned off.
            if (!value.automatic) automaticLocallyBlocked = true
            val confirmed = repository.saveTranslationSettings(value, processingConsent)
            _state.update { it.copy(translationSettings = confirmed) }
            // Only settings confirmed by the server lift the local block. If the save fails, the
            // block set above stays.
            if (confirmed.automatic) automaticLocallyBlocked = false
            activeConversation?.let(::maybeTranslateAutomatically)
        }

    private fun maybeTranslateAutomatically(conversationId: String) {
        val settings = _state.value.translationSettings ?: return
        val viewerId = _state.value.member?.id ?: return
        // Each of these returns means no new job: no settings or member, another conversation, a
        // local block, or a job still running.
        if (activeConversation != conversationId || automaticLocallyBlocked) return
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
            // If the member leaves the conversation, leaveConversation cancels this job.
            translateCandidates(candidates, conversationId, settings)
        }
    }

    fun beginCall(profileId: String) =
        operation {
            // The call is requested on the conversation id for this profile, as returned by
            // createConversation.
            val conversationId = repository.createConversation(profileId)
            calls.request(conversationId)
        }

    fun loadPhotos(): Job = operation {
        // Names are looked up once for each other party in the album requests, and the member's
        // own id is skipped.
        val items = media.mine()
        val requests = media.albumRequests()
        val people = mutableMapOf<String, String>()
        requests
            .flatMap { listOf(it.ownerId, it.requesterId) }
            .filter { it != _state.value.member?.id }
            .distinct()
            .forEach { id ->
                try {
                    people[id] = repository.profile(id).name
                } catch (error: CancellationException) {
                    throw error
                } catch (_: Exception) {
                    // Names that cannot be loaded are left out.
                }
            }
        // Photos, requests and names are stored together, so the screen never shows requests
        // without the names that could be loaded.
        _state.update { it.copy(photos = items, albumRequests = requests, albumPeople = people) }
    }

    // Loads the gallery photos of the given profile while it is still the visible one.
    fun loadProfilePhotos(id: String): Job = operation {
        try {
            // The profile check after loading keeps photos of a profile the member has already
            // left from replacing the new profile's.
            val photos = media.profile(id)
            _state.update {
                if (it.profile?.id == id) {
                    it.copy(profilePhotos = photos)
                } else {
                    it
                }
            }
        } catch (error: ApiException) {
            // Forbidden or missing: clear the stale photos of the visible profile.
            if (error.status == 403 || error.status == 404) {
                _state.update {
                    if (it.profile?.id == id) {
                        it.copy(profilePhotos = emptyList())
                    } else {
                        it
                    }
                }
            }
            throw error
        }
    }

    fun loadMediaConfiguration(): Job = operation {
        // This is the configuration that requestSubtitles reloads after its request.
        val value = media.configuration()
        _state.update { it.copy(mediaConfiguration = value) }
    }

    fun uploadPhoto(kind: String, title: String, bytes: ByteArray, evidenceType: String?): Job = operation {
        // The content type is fixed to JPEG here. The photo list is reloaded before the notice, so
        // the notice appears once the list is up to date.
        media.upload(kind, title, bytes, "image/jpeg", evidenceType)
        loadPhotos().join()
        _effects.emit(Effect.Notice("Photo uploaded for review"))
    }

    fun uploadIntro(title: String, bytes: ByteArray, contentType: String, language: String): Job = operation {
        // Unlike uploadPhoto, this passes the caller's content type and language and emits no
        // notice.
        media.uploadIntro(title, bytes, contentType, language)
        loadPhotos().join()
    }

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
        // The limit is checked before uploading. addChatAttachment checks it again, and it
        // silently drops a photo whose status is neither approved nor pending_review.
        val count = _state.value.chatAttachments[id].orEmpty().size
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
        // Example: an upload returned with status "rejected", or one that belongs to another
        // conversation, leaves the attachments unchanged.
        if (photo.conversationId != id || photo.status !in listOf("approved", "pending_review")) return
        _state.update { current ->
            val currentPhotos = current.chatAttachments[id].orEmpty()
            if (currentPhotos.size >= 4 || currentPhotos.any { it.id == photo.id }) current
            else current.copy(chatAttachments = current.chatAttachments + (id to currentPhotos + photo))
        }
    }

    fun removeChatAttachment(id: String, photoId: String) {
        // Removing the last photo leaves an empty list under the conversation id rather than
        // removing the key.
        _state.update { current ->
            current.copy(chatAttachments = current.chatAttachments + (id to current.chatAttachments[id].orEmpty().filterNot { it.id == photoId }))
        }
    }

    fun photoError(message: String) {
        // Sets the message directly, outside operation, so the busy flag is not touched.
        _state.update { it.copy(error = message) }
    }
    fun deletePhoto(id: String): Job = operation {
        media.delete(id)
        loadPhotos().join()
    }

    fun requestAlbum(id: String): Job = operation {
        // Nothing is reloaded after the request, and the only feedback is the notice.
        media.requestAlbum(id)
        _effects.emit(Effect.Notice("Private album request sent"))
    }

    fun decideAlbum(id: String, status: String): Job = operation {
        // status is passed through unchanged, and the photo list is reloaded so the request's new
        // state shows.
        media.decideAlbum(id, status)
        loadPhotos().join()
    }

    fun showAlbumManagement(): Job = viewModelScope.launch {
        _effects.emit(Effect.Navigate("album-access"))
    }

    // Hides the URL of private profile photos that belong to someone other than the current member.
    private fun invalidatePrivateMedia() {
        _state.update { state ->
            state.copy(
                profilePhotos = state.profilePhotos.map { item ->
                    if (item.kind == "private" && item.ownerId != state.member?.id) item.copy(contentPath = null) else item
                }
            )
        }
    }

    fun revalidatePrivateMedia() = operation {
        // Paths are hidden first and then reloaded, so photos the member may still see come back
        // and withdrawn ones stay hidden.
        invalidatePrivateMedia()
        _state.value.profile?.id?.let { targetMemberId ->
            loadProfilePhotos(targetMemberId).join()
            loadAlbumStatus(targetMemberId).join()
        }
    }

    fun loadAlbumStatus(ownerId: String) = operation {
        // The requester id is captured so a status that arrives after another member signed in is
        // dropped. The 404 branch does not make this check.
        val requester = _state.value.member?.id ?: return@operation
        try {
            val status = albums.status(ownerId)
            if (_state.value.member?.id == requester) _state.update { it.copy(albumStatuses = it.albumStatuses + (ownerId to status), albumsUnavailable = false, pendingAlbumAction = albums.pendingAttempt()) }
        } catch (error: ApiException) {
            if (error.status == 404) _state.update { it.copy(albumStatuses = it.albumStatuses - ownerId, albumsUnavailable = true, pendingAlbumAction = albums.pendingAttempt()) } else throw error
        }
    }

    fun loadAlbumManagement() = operation {
        // A 404 means album management is not offered, so the screen is marked unavailable instead
        // of showing an error.
        val requester = _state.value.member?.id ?: return@operation
        try {
            val management = albums.management()
            if (_state.value.member?.id == requester) _state.update { it.copy(albums = management, albumsUnavailable = false, pendingAlbumAction = management.pending) }
        } catch (error: ApiException) {
            if (error.status == 404) _state.update { it.copy(albums = null, albumsUnavailable = true, pendingAlbumAction = albums.pendingAttempt()) } else throw error
        }
    }

    private suspend fun refreshAlbumViews() {
        // Steps run one after another, and since each is an operation that catches its own
        // failure, one failed step does not stop the next.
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
        // If albums has not been loaded it stays null, and only pendingAlbumAction is updated.
        _state.update { state -> state.copy(albums = state.albums?.copy(pending = pending), pendingAlbumAction = pending) }
    }

    fun setAlbumOffer(displayed: AlbumSettings, enabled: Boolean, selectedProduct: AlbumProduct?, consent: Boolean) = operation {
        try {
            // The finally block refreshes the views after a failure as well, and the failure then
            // still reaches operation.
            albums.settings(displayed, enabled, selectedProduct, consent)
        } finally {
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    fun requestPaidAlbum(displayed: AlbumStatus, consent: Boolean) = operation {
        try {
            // After the request, pending state is synced and both the owner's status and the
            // management view reload, even when the request fails.
            albums.request(displayed, consent)
        } finally {
            syncPendingAlbum()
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
        // The old quote is cleared first, so a failed quote leaves none on screen.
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
            // The quote is cleared only on success, so after a failure the member can retry with
            // the same quote.
            albums.activate(quote, consent)
            _state.update { it.copy(albumQuote = null) }
        } finally {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    fun cancelPaidAlbum(grant: PaidAlbumGrant) = operation {
        try {
            // Whether or not cancelling succeeds, private paths are hidden and the views are
            // reloaded in the finally block.
            albums.cancel(grant)
        } finally {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    fun recoverAlbumAction() = operation {
        try {
            albums.recover()
            // The pending action is cleared only after recovery succeeds, and syncPendingAlbum
            // then puts back whatever the repository still holds.
            _state.update { it.copy(pendingAlbumAction = null) }
        } finally {
            syncPendingAlbum()
            invalidatePrivateMedia()
            refreshAlbumViews()
        }
    }

    private suspend fun readServices() {
        val member = _state.value.member ?: return
        val userId = member.id
        // runCatching also catches cancellation, but onFailure re-throws anything that is not a
        // 404, so cancellation still ends the coroutine.
        runCatching { services.summary() }
            .onSuccess { summary ->
                // Drop the result if another member signed in meanwhile.
                if (_state.value.member?.id == userId)
                    _state.update {
                        it.copy(
                            services = summary,
                            servicesUnavailable = false,
                            pendingServiceAction = summary.pending
                        )
                    }
            }
            .onFailure { error ->
                if ((error as? ApiException)?.status != 404) throw error
                // A 404 marks services unavailable without checking whether the member changed
                // meanwhile.
                _state.update {
                    it.copy(
                        services = null,
                        servicesUnavailable = true,
                        pendingServiceAction = services.pendingAttempt()
                    )
                }
            }
    }

    private fun serviceOperation(mutation: Boolean = false, block: suspend () -> Unit) = viewModelScope.launch {
        // A running mutation blocks another mutation; reads are counted, so the loading flag stays
        // set until the last read ends.
        if (mutation && _state.value.serviceMutationBusy) return@launch
        // Example: two loads start, and the count goes to 2. When the first ends it drops to 1, so
        // serviceLoading stays true until the second ends.
        if (!mutation) serviceReadCount++
        _state.update { it.copy(serviceLoading = serviceReadCount > 0, serviceMutationBusy = it.serviceMutationBusy || mutation, error = null) }
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Throwable) {
            // The exception's own text is never shown. Any failure is replaced by a fixed message
            // from SafeServiceMessages.
            _state.update { it.copy(error = SafeServiceMessages.REQUEST_NOT_COMPLETED) }
        } finally {
            if (!mutation) serviceReadCount--
            _state.update {
                // A mutation clears only the busy flag it set, and pending state is read again
                // after every service action.
                it.copy(serviceLoading = serviceReadCount > 0, serviceMutationBusy = it.serviceMutationBusy && !mutation, pendingServiceAction = services.pendingAttempt())
            }
        }
    }

    /**
     * Runs as a read, so loads may overlap each other and can run while a mutation is in progress.
     */
    fun loadServices() = serviceOperation { readServices() }

    private suspend fun readServiceCase(id: String) {
        try {
            // The detail is stored only if the same case is still open after the call.
            val detail = services.detail(id)
            _state.update {
                if (it.serviceCaseId == id) it.copy(serviceDetail = detail) else it
            }
        } catch (error: ApiException) {
            // Forbidden or missing cases clear the open detail, and the error still goes to
            // serviceOperation.
            if (error.status in setOf(403, 404)) _state.update {
                if (it.serviceCaseId == id) it.copy(serviceDetail = null) else it
            }
            throw error
        }
    }

    fun enterServiceCase(id: String) = _state.update {
        // Detail for the same case is kept so re-entering it shows the last known content while it
        // reloads, and the reply draft is reset.
        val detail = it.serviceDetail?.takeIf { detail -> detail.case.id == id }
        it.copy(
            serviceDetail = detail,
            serviceReply = "",
            serviceCaseId = id
        )
    }

    fun leaveServiceCase(id: String) = _state.update {
        // Only the case that is open is cleared, so a late leave from another screen changes
        // nothing.
        if (it.serviceCaseId == id) it.copy(
            serviceDetail = null, serviceReply = "", serviceCaseId = null
        ) else it
    }

    fun loadServiceCase(id: String) = serviceOperation { readServiceCase(id) }

    private fun syncPendingService() {
        // The pending attempt is written both into the summary, if one is loaded, and into
        // pendingServiceAction.
        val pending = services.pendingAttempt()
        _state.update {
            it.copy(services = it.services?.copy(pending = pending), pendingServiceAction = pending)
        }
    }

    fun createService(offer: ServiceOffer, subject: String, message: String, consent: Boolean) = serviceOperation(mutation = true) {
        try {
            val detail = services.create(offer, subject, message, consent)
            // The new case is opened and navigated to only after it has been created.
            _state.update { it.copy(serviceDetail = detail, serviceReply = "", serviceCaseId = detail.case.id) }
            _effects.emit(Effect.Navigate("service-case/${detail.case.id}"))
        } finally {
            syncPendingService()
            // The summary is reloaded only once nothing is pending, so a half-finished attempt
            // keeps its recovery prompt.
            if (services.pendingAttempt() == null) readServices()
        }
    }

    /**
     * Example: a 6,000-character paste keeps its first 5,000 characters.
     */
    fun updateServiceReply(text: String): Unit = _state.update { it.copy(serviceReply = text.take(5_000)) }

    fun sendServiceReply() = serviceOperation(mutation = true) {
        val current = _state.value
        // Nothing is sent unless the loaded detail belongs to the open case.
        val case = current.serviceDetail?.case?.takeIf { it.id == current.serviceCaseId } ?: return@serviceOperation
        try {
            val message = services.reply(case, current.serviceReply)
            _state.update {
                if (it.serviceCaseId == case.id) {
                    it.copy(serviceReply = "",
                        serviceDetail = it.serviceDetail?.copy(messages = (it.serviceDetail.messages + message).distinctBy(ServiceMessage::id)))
                } else it
            }
            readServiceCase(case.id)
        } finally {
            syncPendingService()
        }
    }

    fun cancelService(case: MemberServiceCase) = serviceOperation(mutation = true) {
        try {
            // The returned detail is shown only if that case is still open, and the summary then
            // reloads.
            val detail = services.cancel(case)
            _state.update {
                if (it.serviceCaseId == case.id) it.copy(serviceDetail = detail, serviceReply = "") else it
            }
            readServices()
        } finally {
            syncPendingService()
        }
    }

    fun retryPendingServiceAction() = serviceOperation(true) {
        try {
            // Recovery returns either a whole case or one message, and each is applied only to the
            // matching case.
            val result = services.recover()
            when (result) {
                is ServiceActionResult.Detail -> {
                    val value = result.value
                    val previous = _state.value.serviceCaseId
                    _state.update { current ->
                        current.copy(serviceDetail = value, serviceReply = "", serviceCaseId = value.case.id)
                    }
                    // Only navigate when the recovered case is not the one already open.
                    if (previous != value.case.id) {
                        _effects.emit(Effect.Navigate("service-case/${value.case.id}"))
                    }
                }
                is ServiceActionResult.Message -> {
                    _state.update { current ->
                        if (current.serviceCaseId == result.value.caseId) {
                            current.copy(serviceReply = "")
                        } else {
                            current
                        }
                    }
                    if (_state.value.serviceCaseId == result.value.caseId) {
                        // The case is re-read only if it is still open after the reply draft is
                        // cleared.
                        readServiceCase(result.value.caseId)
                    }
                }
            }
            readServices()
        } finally {
            syncPendingService()
        }
    }

    fun viewProfile(id: String) = operation {
        // Runs as an operation even though it only navigates, so the emit follows the busy and
        // error reset.
        _effects.emit(Effect.Navigate("profile/$id"))
    }

    fun loadMatchPreferences() = operation {
        // Preferences and features are stored together, so the screen checks the preferences
        // against the current features.
        val preferences = repository.matchPreferences()
        val features = readFeatures()
        _state.update { current ->
            current.copy(matchPreferences = preferences, features = features)
        }
    }

    fun saveMatchPreferences(value: MatchPreferences) = operation {
        // Features are read again after saving, and the notice is emitted only after both are
        // stored.
        val saved = repository.saveMatchPreferences(value)
        val features = readFeatures()
        _state.update { current -> current.copy(matchPreferences = saved, features = features) }
        _effects.emit(Effect.Notice("Preferences saved to your account"))
    }

    fun loadAppointments() = operation {
        // Appointments are replaced as a whole, and the book, cancel and reschedule actions below
        // join this load.
        val appointments = scheduling.appointments()
        _state.update { current -> current.copy(appointments = appointments) }
    }

    fun loadAvailability() = operation {
        val windows = scheduling.availability()
        _state.update { current -> current.copy(availability = windows) }
    }

    fun saveAvailability(windows: List<AvailabilityWindow>) = operation {
        val saved = scheduling.saveAvailability(windows)
        _state.update { it.copy(availability = saved) }
        _effects.emit(Effect.Notice("Availability saved to your account"))
    }

    /**
     * The query is reset together with the slots so an old answer doesn't show beside the next
     * load.
     */
    fun clearSlots() = _state.update { it.copy(sharedSlots = null, slotsQuery = null) }

    fun loadSlots(introductionId: String, date: String, timezone: String, durationMinutes: Int) =
        operation {
            // The load and the query bookkeeping live in loadSlotsForQuery, and this method only
            // wraps it in an operation.
            loadSlotsForQuery(introductionId, date, timezone, durationMinutes)
        }

    fun book(introductionId: String, window: AvailabilityWindow) = operation {
        scheduling.book(introductionId, window)
        // The list is reloaded before navigating, so the appointments screen opens with the new
        // booking.
        loadAppointments().join()
        _effects.emit(Effect.Navigate("appointments"))
    }

    fun cancelAppointment(id: String, reason: String) = operation {
        scheduling.cancel(id, reason)
        // The cancellation and reschedule calls below all join the appointment reload, so busy
        // stays set until the list matches the server.
        loadAppointments().join()
    }

    fun proposeReschedule(id: String, window: AvailabilityWindow, reason: String) =
        operation {
            scheduling.propose(id, window, reason)
            loadAppointments().join()
            _effects.emit(Effect.Notice("Reschedule proposal sent"))
        }

    fun decideReschedule(id: String, proposalId: String, accept: Boolean) =
        operation {
            scheduling.decide(id, proposalId, accept)
            loadAppointments().join()
        }

    fun send(id: String): Job = viewModelScope.launch {
        // Runs outside operation, with its own sending flag. The checks skip an empty message, a
        // send already in progress, or a composer that belongs to another conversation.
        val text = _state.value.composer.trim()
        val attachmentIds = _state.value.chatAttachments[id].orEmpty().map { it.id }
        if ((text.isBlank() && attachmentIds.isEmpty()) || _state.value.sending || _state.value.composerConversationId != id) return@launch
        // Example fingerprint: "c1|hello|p1,p2". A retry after a failure builds the same
        // fingerprint and so keeps the stored client id.
        val fingerprint = "$id|$text|${attachmentIds.joinToString(",")}"
        // Reuse the client id of an identical unsent message so a retry is not sent twice
        val clientId = pendingMessage?.takeIf { it.first == fingerprint }?.second
            ?: UUID.randomUUID().toString().also { pendingMessage = fingerprint to it }
        _state.update { it.copy(sending = true, error = null) }
        try {
            repository.sendMessage(id, text, clientId, attachmentIds)
            // The stored id is cleared only after the server accepted the message. After a failure
            // it stays for the retry.
            pendingMessage = null
            val updated = repository.messages(id)
            // Messages replace the list only if the chat is still open, and the composer is
            // cleared only if it still belongs to this chat. Attachments for the conversation are
            // always dropped.
            _state.update { old -> old.copy(
                messages = if (activeConversation == id) updated else old.messages,
                composer = if (old.composerConversationId == id) "" else old.composer,
                chatAttachments = old.chatAttachments - id
            ) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(error = e.message) }
        } finally {
            _state.update { it.copy(sending = false) }
        }
    }

    fun loadMine(): Job = operation {
        // The member's own profile is stored separately from the viewed profile in mine.
        val mine = repository.myProfile()
        _state.update { it.copy(mine = mine) }
    }

    fun saveMine(draft: ProfileDraft): Job = operation {
        val mine = repository.saveProfile(draft)
        _state.update { it.copy(mine = mine) }
        _effects.emit(Effect.Notice("Saved to your account"))
    }

    fun submitMine(draft: ProfileDraft) = operation {
        // The draft is saved first, so the submitted profile is the one the member just edited.
        repository.saveProfile(draft)
        val submitted = repository.submitProfile()
        _state.update { it.copy(mine = submitted) }
        _effects.emit(Effect.Notice("Submitted for review"))
    }
    /**
     * Wallet and rewards are replaced as a whole. Placement and album actions also trigger
     * loadWallet.
     */
    fun loadWallet() = operation { val value = repository.wallet(); _state.update { it.copy(wallet = value) } }
    fun loadRewards() = operation { val value = repository.rewards(); _state.update { it.copy(rewards = value) } }
    fun loadGifts(conversationId: String? = null) = operation {
        // The conversations are reloaded with the snapshot, so the requested gift conversation can
        // be checked against them.
        val snapshot = gifts.snapshot()
        val reachable = repository.conversations()
        _state.update {
            it.copy(
                giftSnapshot = snapshot,
                // Keep the requested conversation only if it is among the loaded ones.
                giftConversationId = conversationId?.takeIf { id -> reachable.any { conversation -> conversation.id == id } }
                    ?: it.giftConversationId,
                conversations = reachable,
            )
        }
        // Refresh the refund requests already tracked for gifts this member sent.
        _state.value.giftRefunds.keys.forEach { giftId ->
            if (snapshot.receipts.any { it.id == giftId && it.senderId == _state.value.member?.id }) {
                // Only refund requests already in the map are refreshed, and a gift with no
                // request keeps its old entry.
                val refund = gifts.refundRequest(giftId) ?: return@forEach
                _state.update { it.copy(giftRefunds = it.giftRefunds + (giftId to refund)) }
            }
        }
    }
    fun chooseGiftConversation(id: String) { _state.update { it.copy(giftConversationId = id) } }
    /**
     * quoteGift reads giftConversationId, so the conversation is chosen first.
     */
    fun startGiftQuote(conversationId: String, giftId: String) { chooseGiftConversation(conversationId); quoteGift(giftId) }
    fun setAcceptGifts(enabled: Boolean) = operation {
        // The snapshot is read again so the screen shows the preference as the server stored it.
        gifts.preferences(enabled)
        val snapshot = gifts.snapshot()
        _state.update { it.copy(giftSnapshot = snapshot) }
    }

    fun quoteGift(giftId: String) = operation {
        val conversationId = _state.value.giftConversationId ?: return@operation
        val quote = gifts.quote(conversationId, giftId)
        // A quote for a conversation the member has since switched away from is dropped.
        _state.update { if (it.giftConversationId == conversationId) it.copy(giftQuote = quote) else it }
    }
    fun dismissGiftQuote() { _state.update { it.copy(giftQuote = null) } }
    fun sendGift(
        holdAcknowledged: Boolean = false,
        giftPolicyAccepted: Boolean = false,
    ) = operation {
        // Recovery resends the stored attempt once its hold is acknowledged; a new gift is sent on
        // the quote the member saw.
        if (holdAcknowledged) gifts.recover() else gifts.send(_state.value.giftQuote ?: return@operation, giftPolicyAccepted)
        _state.update { it.copy(giftQuote = null) }
        // The conversation is passed back in, so it stays chosen if it is still reachable.
        loadGifts(_state.value.giftConversationId).join()
    }
    fun loadGiftRefund(id: String) = operation {
        val snapshot = _state.value.giftSnapshot
        // Only the sender of a receipt in the loaded snapshot may look up a refund.
        if (snapshot?.receipts?.any { it.id == id && it.senderId == _state.value.member?.id } != true) error("Only the sender can inspect a gift refund request.")
        // No refund request for this gift yet leaves the map unchanged.
        val refund = gifts.refundRequest(id) ?: return@operation
        _state.update { it.copy(giftRefunds = it.giftRefunds + (id to refund)) }
    }
    fun requestGiftRefund(
        id: String,
        reason: String,
        recover: Boolean = false,
    ) = operation {
        if (reason.isBlank()) {
            // This sets the error after operation has cleared it, so the prompt shows without any
            // request being made.
            _state.update { it.copy(error = "Enter the expired-product or quality issue first.") }
            return@operation
        }
        val snapshot = _state.value.giftSnapshot
        if (snapshot?.receipts?.any { it.id == id && it.senderId == _state.value.member?.id } != true) error("Only the sender can request a gift refund.")
        // When recovering, the stored request is resent with its own key and terms.
        val refund = if (recover) gifts.recoverRefund() ?: return@operation else gifts.requestRefund(id, reason)
        _state.update { it.copy(giftRefunds = it.giftRefunds + (id to refund)) }
    }
    fun loadReferrals() = operation {
        // Replaces the whole summary, and the code and claim actions below reload it the same way.
        val summary = referrals.summary()
        _state.update { it.copy(referralSummary = summary) }
    }
    /**
     * The snapshot readPlacements returns is not used here, but placementForegroundTick relies on
     * it.
     */
    fun loadPlacements() = operation { readPlacements() }
    private suspend fun readPlacements(): PlacementSnapshot? {
        val owner = _state.value.member?.id ?: return null
        return try {
            val snapshot = placements.snapshot()
            // Drop the result if the signed-in member changed while loading.
            if (_state.value.member?.id != owner) return null
            _state.update { it.copy(placements = snapshot, placementsUnavailable = false) }
            snapshot
        } catch (failure: ApiException) {
            // A 404 means placements are not offered to this member.
            if (failure.status != 404) throw failure
            _state.update { it.copy(placements = null, placementsUnavailable = true) }
            null
        }
    }

    fun quotePlacement(product: PlacementProduct, onlineConsent: Boolean = false) = operation {
        // The old quote is cleared first so it cannot be activated if this quote fails.
        _state.update { it.copy(placementQuote = null) }
        if (product.kind == "online_spotlight") {
            // Online spotlight needs consent given in the foreground. The heartbeat lease is
            // started before quoting, and its expiry is stored.
            check(onlineConsent && placementForeground) {
                "Review online presence consent while the app is foregrounded."
            }
            onlineConsentOwner = _state.value.member?.id
            val expiresAt = placements.heartbeat()
            _state.update {
                it.copy(
                    placementOnlineConsent = true,
                    placementOnlineLeaseExpiresAt = expiresAt,
                )
            }
        }
        val quote = placements.quote(product.id)
        _state.update { it.copy(placementQuote = quote) }
    }

    fun dismissPlacementQuote() {
        _state.update { it.copy(placementQuote = null) }
        val product = _state.value.placements?.catalogue?.current?.product
        // Consent is withdrawn only if the current placement is not online spotlight, so an active
        // spotlight keeps its presence.
        if (product?.kind != "online_spotlight") {
            onlineConsentOwner = null
            _state.update { it.copy(placementOnlineConsent = false) }
        }
    }

    fun activatePlacement(onlinePresenceAccepted: Boolean) = operation {
        try {
            // With no quote there is nothing to activate. The finally block still syncs pending
            // state.
            val quote = _state.value.placementQuote
            if (quote == null) {
                return@operation
            }
            placements.activate(quote, onlinePresenceAccepted)
            _state.update { it.copy(placementQuote = null) }
            readPlacements()
            // The wallet reload runs as its own operation and is not joined.
            loadWallet()
        } finally {
            updatePendingPlacement()
        }
    }

    fun cancelPlacement(placement: MemberPlacement) = operation {
        try {
            // After cancelling, placements and wallet reload, and the pending state is synced even
            // if cancelling fails.
            placements.cancel(placement)
            readPlacements()
            loadWallet()
        } finally {
            updatePendingPlacement()
        }
    }

    fun retryPendingPlacement() = operation {
        try {
            // The quote is cleared only after recovery succeeds, and updatePendingPlacement
            // decides what stays.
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
        // Example: activation failed and the repository still reports the attempt, so the quote is
        // kept for a retry. Once nothing is pending, the quote is cleared.
        val pending = placements.pendingAttempt()
        _state.update {
            it.copy(
                placements = it.placements?.copy(pending = pending),
                placementQuote = if (pending == null) null else it.placementQuote,
            )
        }
    }

    /**
     * Only stores the flag. A running lease is stopped by the next tick, not here.
     */
    fun setPlacementForeground(value: Boolean) { placementForeground = value }

    fun consentToPlacementPresence() = operation {
        // Consent is accepted only in the foreground and for a current online spotlight placement.
        // The snapshot then reloads.
        val product = _state.value.placements?.catalogue?.current?.product
        check(
            placementForeground && product?.kind == "online_spotlight"
        ) { "No active online placement is available." }
        onlineConsentOwner = _state.value.member?.id
        val expiresAt = placements.heartbeat()
        _state.update {
            it.copy(placementOnlineConsent = true, placementOnlineLeaseExpiresAt = expiresAt)
        }
        readPlacements()
    }

    fun stopPlacementPresence() {
        // Local only: no request is sent, and the next tick finds no owner and does nothing.
        onlineConsentOwner = null
        _state.update {
            it.copy(placementOnlineConsent = false, placementOnlineLeaseExpiresAt = null)
        }
    }

    suspend fun placementForegroundTick() {
        // It returns early with no member, in the background, or when there is neither consent nor
        // an active placement.
        val owner = _state.value.member?.id ?: return
        if (!placementForeground) return
        if (onlineConsentOwner != owner &&
            _state.value.placements?.catalogue?.current?.status != "active"
        ) return
        try {
            val fresh = readPlacements() ?: return
            // Consent may have been withdrawn while the snapshot loaded, so it is checked again.
            if (onlineConsentOwner != owner) return
            // A still-valid online quote keeps presence alive while the purchase completes.
            val quoting = _state.value.placementQuote
                ?.takeIf { it.product?.kind == "online_spotlight" }
                ?.let { runCatching { Instant.parse(it.expiresAt).isAfter(Instant.now()) }.getOrDefault(false) } ?: false
            val current = fresh.catalogue.current
            val entitled = current?.status == "active" &&
                current.product.kind == "online_spotlight"
            if (!quoting && !entitled) {
                stopPlacementPresence()
                return
            }
            // Foreground and consent are checked again before each heartbeat, because either may
            // have changed during the reload.
            if (!placementForeground || onlineConsentOwner != owner) return
            val expiresAt = placements.heartbeat()
            // The new expiry is stored only if the same member is still signed in.
            if (_state.value.member?.id == owner) {
                _state.update {
                    it.copy(placementOnlineLeaseExpiresAt = expiresAt)
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Any failure stops presence locally, and the next consent starts it again.
            stopPlacementPresence()
        }
    }

    fun requestReferralCode() = operation {
        // The summary is reloaded so the new code shows.
        referrals.createCode()
        val summary = referrals.summary()
        _state.update {
            it.copy(referralSummary = summary)
        }
    }

    fun claimReferral(code: String, displayed: ReferralProgramme, termsAccepted: Boolean) = operation {
        try {
            // On failure the summary is reloaded before the error is re-thrown, so the screen
            // shows the current programme.
            referrals.claim(code, displayed, termsAccepted)
        } catch (error: Throwable) {
            val summary = referrals.summary()
            _state.update {
                it.copy(referralSummary = summary)
            }
            throw error
        }
        val summary = referrals.summary()
        _state.update {
            it.copy(referralSummary = summary)
        }
    }

    fun loadEarnings() = operation {
        val snapshot = earnings.snapshot()
        _state.update { it.copy(earnings = snapshot) }
    }

    fun loadCallHistory() = operation {
        val records = calls.history()
        val conversations = repository.conversations()
        _state.update { it.copy(callHistory = records, conversations = conversations) }
    }

    fun quotePayout(amountMinor: Long) = operation {
        // The quote is accepted only if its policy version matches the snapshot loaded right after
        // it.
        val quote = earnings.quote(amountMinor)
        val snapshot = earnings.snapshot()
        val policy = snapshot.summary.policy
        check(policy != null && policy.version == quote.policyVersion) { "Withdrawal terms changed. Review a new quote." }
        _state.update { it.copy(earnings = snapshot, payoutQuote = quote) }
    }

    fun requestPayout(recover: Boolean = false) = operation {
        // A previewed quote is required for recovery too, even though recovery does not pass it to
        // the repository.
        val quote = _state.value.payoutQuote ?: throw IllegalStateException("Preview a withdrawal first.")
        // The repository keeps the request key of an unfinished attempt, and recovery resends it.
        if (recover) earnings.recover() else earnings.request(quote)
        val snapshot = earnings.snapshot()
        // The quote is cleared once the request succeeds, so a second tap needs a new preview.
        _state.update { it.copy(earnings = snapshot, payoutQuote = null) }
        _effects.emit(Effect.Notice("Withdrawal requested"))
    }

    fun loadCommerce() = operation {
        val commerce = repository.commerce()
        _state.update { it.copy(commerce = commerce) }
    }

    fun loadActivity(kind: String) = operation {
        // Replaces the previous activity list, whatever kind was shown.
        val activity = repository.activity(kind)
        _state.update { it.copy(activity = activity) }
    }

    fun acceptIntroduction(id: String) = operation {
        // Introductions are reloaded by the fixed kind, so the list shows the accepted state.
        repository.acceptIntroduction(id)
        val activity = repository.activity("introductions")
        _state.update { it.copy(activity = activity) }
        _effects.emit(Effect.Notice("Introduction accepted"))
    }

    fun scheduleAppointment(id: String, startsAt: String, endsAt: String, timezone: String) = operation {
        // Nothing is reloaded here, and the appointments screen loads its own list.
        repository.scheduleAppointment(id, startsAt, endsAt, timezone)
        _effects.emit(Effect.Navigate("appointments"))
    }

    fun report(id: String, reason: String): Job = operation {
        // Only the notice confirms the report, and no state changes.
        repository.report(id, reason)
        _effects.emit(Effect.Notice("Report sent to the safety team"))
    }

    fun block(id: String): Job = operation {
        repository.block(id)
        // Navigation comes before the reload, so the blocked profile's screen is left while
        // discovery refreshes.
        _effects.emit(Effect.Navigate("discover"))
        loadHome()
    }

    fun export(): Job = operation {
        // The export data is handed over on the effects flow and is not kept in state.
        val data = repository.requestExport()
        _effects.emit(Effect.Export(data))
    }

    private suspend fun clearSession() {
        // Cancel every job of this view model except the one running this call.
        val current = currentCoroutineContext().job
        // Excluding the current job lets logout and delete go on after the cleanup.
        viewModelScope.coroutineContext.job.children
            .filter { it != current }
            .forEach { it.cancel() }
        stream = null
        presence = null
        typing = null
        automaticTranslation = null
        automaticAttempts.clear()
        automaticLocallyBlocked = false
        activeConversation = null
        onlineConsentOwner = null
        placementForeground = false
        billing.clear()
        push.unregister()
        // Joined so the call teardown finishes before the session is logged out.
        calls.clear().join()
    }

    fun delete(): Job = operation {
        // The owner is captured before clearSession, and the state is replaced at the end.
        val owner = _state.value.member?.id
        clearSession()
        repository.requestDeletion()
        if (owner != null) {
            // Drop everything still pending locally for the deleted account.
            billing.erasePending(owner)
            gifts.erasePending(owner)
            earnings.erasePending(owner)
            placements.erasePending(owner)
            albums.erasePending(owner)
            services.erasePending(owner)
            paidAppointments.erasePending(owner)
            restrictedCredits?.erase(owner)
        }
        // A fresh state replaces everything. The notice is emitted afterwards.
        _state.value = UiState(false)
        _effects.emit(Effect.Notice("Deletion requested"))
    }

    fun logout(): Job = operation {
        clearSession()
        repository.logout()
        // The unsent message fingerprint is dropped so a new member cannot reuse its client id.
        pendingMessage = null
        _state.value = UiState(false)
    }

    fun clearError() {
        // Clears only the message, so the flags and loaded data stay as they are.
        _state.update { it.copy(error = null) }
    }

    class Factory(private val container: AppContainer) : ViewModelProvider.Factory {
        /**
         * Builds this view model for any requested class, passing the container's dependencies in
         * constructor order, so the cast is unchecked.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            MemberViewModel(
                container.repository,
                container.realtime,
                container.calls,
                container.media,
                container.push,
                container.scheduling,
                container.billing,
                container.gifts,
                container.referrals,
                container.earnings,
                container.placements,
                container.albums,
                container.services,
                container.paidAppointments,
                container.restrictedCredits
            ) as T
    }
}

/**
 * Called from the parallel async blocks in loadPaidProfiles. It delegates to fetchPlacementDisplay
 * on the given model.
 */
private suspend fun loadPlacement(model: MemberViewModel, kind: String, filters: ProfileFilters): PlacementDisplay {
    return model.fetchPlacementDisplay(kind, filters)
}

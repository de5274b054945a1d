/*
 * Keeps the UI state for the current member's paid appointment bookings: the list, one selected
 * booking, availability slots, a quote, and joining a booking's call. Each operation launches in
 * viewModelScope, notes the ownerId when it starts, and writes results or errors only while that
 * owner is still current, so work begun for one member never lands in another member's state.
 * Reads share a counter that drives readLoading. Booking changes go through action, which runs one
 * at a time under mutationBusy, merges the returned booking and reloads the list. Join polls the
 * repository and passes a ready connection to media, but only after setForeground(true).
 */
package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.data.ApiException
import com.melvito.android.domain.AppointmentBookingQuote
import com.melvito.android.domain.AppointmentIntroductionChoice
import com.melvito.android.domain.AppointmentReschedule
import com.melvito.android.domain.AppointmentServiceProduct
import com.melvito.android.domain.AvailabilityWindow
import com.melvito.android.domain.IncludedMeetingMedia
import com.melvito.android.domain.PaidAppointmentBooking
import com.melvito.android.domain.PaidAppointmentsRepository
import com.melvito.android.domain.PlatformEvent
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Each distinct value from memberIds resets the whole state, and events is collected for as long
 * as the ViewModel lives.
 */
class PaidAppointmentsViewModel(
    internal val repository: PaidAppointmentsRepository,
    private val media: IncludedMeetingMedia,
    memberIds: Flow<String?>,
    events: Flow<PlatformEvent>,
) : ViewModel() {
    /**
     * Holds the single UI state. The flags readLoading, mutationBusy and joinBusy stored here are
     * what gate concurrent reads, mutations and joins.
     */
    internal val _state = MutableStateFlow(PaidAppointmentsUiState())
    val state: StateFlow<PaidAppointmentsUiState> = _state.asStateFlow()
    /**
     * Has no replay and no buffer, so emit suspends until current collectors take the effect, and
     * an effect emitted with no collector is dropped.
     */
    private val _effects = MutableSharedFlow<PaidAppointmentEffect>()
    val effects: SharedFlow<PaidAppointmentEffect> = _effects.asSharedFlow()
    /**
     * loadList and loadBooking keep their running jobs here so a repeated call can return the job
     * already in flight instead of starting a duplicate.
     */
    internal var listRead: Job? = null
    internal var detailRead: Job? = null
    /**
     * Records which booking id detailRead is loading, so only a call for the same id reuses it.
     */
    private var detailReadId: String? = null
    internal var joinJob: Job? = null
    /**
     * Stays false until setForeground(true). While false, join refuses to start, and a running
     * join stops before its next attempt.
     */
    private var foreground = false
    /**
     * Counts read() calls running for the current owner, and readLoading is true while it is above
     * zero.
     */
    private var reads = 0

    init {
        viewModelScope.launch {
            // A repeated id leaves state alone. Any new id, including null, cancels reads and the
            // join and replaces the whole state, keeping only the repository's pending attempt.
            memberIds.distinctUntilChanged().collect { id ->
                listRead?.cancel()
                detailRead?.cancel()
                detailReadId = null
                // Reads cancelled here skip their decrement because ownerId has changed, so the
                // counter has to restart at zero.
                reads = 0
                cancelJoinIntent()
                _state.value = PaidAppointmentsUiState(
                    ownerId = id,
                    pending = repository.pendingAttempt(),
                )
            }
        }
        viewModelScope.launch {
            collectPlatformEvents(events)
        }
    }

    /**
     * Going to the background cancels a join in progress, while coming back does not restart one.
     */
    fun setForeground(value: Boolean) {
        foreground = value
        if (!value) {
            cancelJoinIntent()
        }
    }

    fun cancelJoinIntent() {
        joinJob?.cancel()
        joinJob = null
        // Clears joinBusy at once instead of waiting for the cancelled job's finally block, so a
        // new join is not refused in between.
        _state.update { it.copy(joinBusy = false) }
    }

    /**
     * Keeps the loaded booking only if it has the same id; otherwise selected is null until
     * loadBooking fills it in.
     */
    fun enterBooking(id: String) {
        _state.update {
            it.copy(
                selected = it.selected?.takeIf { value -> value.id == id },
                selectedId = id,
                pendingJoin = repository.pendingJoin(id),
                joinStatus = null,
            )
        }
    }

    fun leaveBooking(id: String) {
        // Ignores a leave for a booking that is no longer selected, so a later enterBooking's
        // selection is not cleared.
        if (_state.value.selectedId != id) {
            return
        }
        cancelJoinIntent()
        _state.update { it.copy(selected = null, selectedId = null, pendingJoin = null, joinStatus = null) }
    }

    /**
     * An ApiException puts its message in error with no resource, and a 404 also sets unavailable.
     * An IOException shows the network resource, and any other exception shows the unverified
     * resource with error null.
     */
    private fun fail(error: Exception) {
        _state.update {
            it.copy(
                errorResource = when (error) {
                    is ApiException -> null
                    is IOException -> R.string.paid_appointment_network_error
                    else -> R.string.paid_appointment_details_unverified
                },
                error = (error as? ApiException)?.message,
                unavailable = error is ApiException && error.status == 404,
            )
        }
    }

    /**
     * Reloads the pending attempt, and the pending join for the selected booking, from the
     * repository after reads and mutations.
     */
    private fun syncPending() {
        _state.update {
            it.copy(
                pending = repository.pendingAttempt(),
                pendingJoin = it.selectedId?.let(repository::pendingJoin),
            )
        }
    }

    /**
     * Does nothing when ownerId is null. With two reads running, reads is 2, and when the first
     * ends it drops to 1, so readLoading stays true.
     */
    private fun read(block: suspend () -> Unit): Job = viewModelScope.launch {
        val owner = _state.value.ownerId ?: return@launch
        reads += 1
        _state.update { it.copy(readLoading = true) }
        try {
            block()
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (_state.value.ownerId == owner) {
                fail(error)
            }
        } finally {
            // After a member switch the counter was reset, so only the original owner's read counts down.
            if (_state.value.ownerId == owner) {
                reads -= 1
                _state.update { it.copy(readLoading = reads > 0) }
            }
        }
    }

    fun loadList(): Job {
        // Returns the running list read, so repeated calls share one load.
        listRead?.takeIf { it.isActive }?.let { return it }
        return read {
            val owner = _state.value.ownerId
            // Runs the three requests at once. If one fails, the scope cancels the others and
            // throws to read's error handling.
            val loaded = coroutineScope {
                val catalogue = async { repository.catalogue() }
                val bookings = async { repository.bookings() }
                val introductions = async { repository.introductions() }
                Triple(catalogue.await(), bookings.await(), introductions.await())
            }
            // The member may have changed while the requests were running, and then the results
            // are discarded.
            if (_state.value.ownerId == owner) {
                _state.update { current ->
                    val byId = current.bookings?.items.orEmpty().associateBy { it.id }
                    // A local copy wins only when its version is strictly newer: local 5 against
                    // loaded 4 keeps 5, while equal versions take the loaded one.
                    val merged = loaded.second.items.map { loading ->
                        byId[loading.id]?.takeIf { it.version > loading.version } ?: loading
                    }.toMutableList()
                    // A selected booking that is missing from the loaded list is put at the front
                    // so it still appears.
                    current.selected?.takeIf {
                        it.id == current.selectedId && merged.none { value -> value.id == it.id }
                    }?.let { merged.add(0, it) }
                    current.copy(
                        catalogue = loaded.first,
                        bookings = loaded.second.copy(items = merged),
                        introductions = loaded.third,
                        unavailable = false,
                        errorResource = null,
                    )
                }
            }
            syncPending()
        }.also { listRead = it }
    }

    fun loadBooking(id: String): Job {
        // A different id starts a new read without cancelling the old one. The old result is then
        // dropped by the selectedId check below.
        detailRead?.takeIf { it.isActive && detailReadId == id }?.let { return it }
        detailReadId = id
        return read {
            val owner = _state.value.ownerId
            val fresh = repository.booking(id)
            // The result is applied only while the same member still has this booking selected.
            // The local copy is kept under the same newer-version rule as the list.
            if (_state.value.ownerId == owner && _state.value.selectedId == id) {
                _state.update { current ->
                    current.copy(
                        selected = current.selected
                            ?.takeIf { it.id == fresh.id && it.version > fresh.version }
                            ?: fresh,
                        pendingJoin = repository.pendingJoin(id),
                        unavailable = false,
                        errorResource = null,
                    )
                }
            }
            syncPending()
        }.also { detailRead = it }
    }

    fun clearQuote() {
        _state.update { it.copy(quote = null) }
    }

    /**
     * Clearing slotsKey also makes any late slots response fail the key check and get dropped.
     */
    fun clearSlots() {
        _state.update { it.copy(quote = null, slots = emptyList(), slotsKey = null) }
    }

    fun loadSlots(
        introduction: AppointmentIntroductionChoice,
        date: String,
        timezone: String,
        product: AppointmentServiceProduct,
    ): Job = read {
        val owner = _state.value.ownerId
        // For introduction a, product p at version 3, date D and timezone Z, the key is a|p|3|D|Z.
        // A later call that differs in any part replaces slotsKey, so this call's result is
        // discarded.
        val key = listOf(
            introduction.id,
            product.id,
            product.version.toString(),
            date,
            timezone,
        ).joinToString("|")
        _state.update { it.copy(quote = null, slots = emptyList(), slotsKey = key) }
        val loaded = repository.slots(introduction.id, date, timezone, product)
        if (_state.value.ownerId == owner && _state.value.slotsKey == key) {
            _state.update { it.copy(slots = loaded) }
        }
    }

    /**
     * Shares mutationBusy with action and is ignored while a mutation runs. Unlike action, it also
     * runs when ownerId is null.
     */
    fun quote(
        introduction: AppointmentIntroductionChoice,
        product: AppointmentServiceProduct,
        window: AvailabilityWindow,
    ): Job = viewModelScope.launch {
        if (_state.value.mutationBusy) {
            return@launch
        }
        val owner = _state.value.ownerId
        _state.update { it.copy(quote = null, mutationBusy = true, errorResource = null, error = null) }
        try {
            val result = repository.quote(introduction, product, window)
            if (_state.value.ownerId == owner) {
                _state.update { it.copy(quote = result) }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (_state.value.ownerId == owner) {
                fail(error)
            }
        } finally {
            if (_state.value.ownerId == owner) _state.update { it.copy(mutationBusy = false) }
        }
    }

    /**
     * A null result from block ends the run with no state change, though finally still syncs the
     * pending values and clears mutationBusy. With open, the returned booking becomes selected and
     * OpenBooking is emitted.
     */
    private fun action(
        open: Boolean = false,
        block: suspend () -> PaidAppointmentBooking?,
    ): Job = viewModelScope.launch {
        if (_state.value.mutationBusy) {
            return@launch
        }
        val owner = _state.value.ownerId ?: return@launch
        _state.update { it.copy(mutationBusy = true, errorResource = null, error = null) }
        try {
            val updated = block() ?: return@launch
            if (_state.value.ownerId == owner) {
                // The returned booking replaces any entry with the same id at the front of the
                // list, and replaces selected only if opened or already selected. A null bookings
                // list stays null.
                _state.update { current ->
                    current.copy(
                        selected = updated.takeIf { open || current.selectedId == it.id } ?: current.selected,
                        selectedId = if (open) updated.id else current.selectedId,
                        bookings = current.bookings?.let { list ->
                            list.copy(items = (listOf(updated) + list.items.filterNot { it.id == updated.id }))
                        },
                        quote = null,
                    )
                }
                syncPending()
                if (open) {
                    _effects.emit(PaidAppointmentEffect.OpenBooking(updated.id))
                }
                // Waits for the reload, so mutationBusy stays set until the list is refreshed. If
                // a list read is already running, it waits on that one.
                loadList().join()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (_state.value.ownerId == owner) {
                fail(error)
                // For these codes the quote is dropped, and the list and the selected booking are
                // reloaded without waiting.
                if (
                    error is ApiException &&
                    error.code in setOf(
                        "appointment_terms_changed",
                        "appointment_changed",
                        "appointment_quote_expired",
                        "insufficient_balance",
                        "credit_recovery_required",
                    )
                ) {
                    _state.update { it.copy(quote = null) }
                    loadList()
                    _state.value.selectedId?.let(::loadBooking)
                }
            }
        } finally {
            if (_state.value.ownerId == owner) {
                syncPending()
                _state.update { it.copy(mutationBusy = false) }
            }
        }
    }

    fun reserve(quote: AppointmentBookingQuote, consent: Boolean): Job = action(open = true) {
        repository.reserve(quote, consent)
    }

    fun accept(booking: PaidAppointmentBooking, consent: Boolean): Job = action {
        repository.accept(booking, consent)
    }

    /**
     * The join is cancelled before action runs, even if action then skips because mutationBusy is
     * set. Inside action, media for the booking is stopped before the repository call.
     */
    fun decline(booking: PaidAppointmentBooking, reason: String): Job {
        cancelJoinIntent()
        return action {
            media.stopIncluded(booking.id)
            repository.decline(booking, reason)
        }
    }

    fun cancel(booking: PaidAppointmentBooking, reason: String): Job {
        cancelJoinIntent()
        return action {
            media.stopIncluded(booking.id)
            repository.cancel(booking, reason)
        }
    }

    fun reschedule(
        booking: PaidAppointmentBooking,
        window: AvailabilityWindow,
        reason: String,
    ): Job = action {
        repository.reschedule(booking, window, reason)
    }

    fun decide(
        booking: PaidAppointmentBooking,
        proposal: AppointmentReschedule,
        accept: Boolean,
        consent: Boolean,
    ): Job = action {
        repository.decideReschedule(booking, proposal, accept, consent)
    }

    fun recover(): Job = action(open = true) {
        repository.recover()
    }

    /**
     * Makes up to 15 attempts, 2 seconds apart. It stops early on background, a member change, a
     * change of selected booking or a null result. newAttempt is sent only on the first attempt.
     */
    fun join(booking: PaidAppointmentBooking, camera: Boolean, newAttempt: Boolean = false) {
        if (!foreground || _state.value.joinBusy) {
            return
        }
        val owner = _state.value.ownerId ?: return
        joinJob = viewModelScope.launch {
            try {
                _state.update {
                    it.copy(joinBusy = true, joinStatus = "provisioning", error = null, errorResource = null)
                }
                repeat(15) { attempt ->
                    ensureActive()
                    if (
                        !foreground ||
                        _state.value.ownerId != owner ||
                        _state.value.selectedId != booking.id
                    ) {
                        return@launch
                    }
                    val result = repository.join(booking, newAttempt && attempt == 0) ?: return@launch
                    syncPending()
                    // A connection means the call is ready: media joins with the camera choice and
                    // polling ends.
                    result.connection?.let {
                        if (!foreground || _state.value.ownerId != owner) {
                            return@launch
                        }
                        media.joinIncluded(result, camera)
                        _state.update { it.copy(joinStatus = "joined") }
                        return@launch
                    }
                    // An inactive call ends polling, and the booking is reloaded so that its final
                    // status shows.
                    if (!result.call.active) {
                        _state.update { it.copy(joinStatus = "terminal") }
                        loadBooking(booking.id).join()
                        return@launch
                    }
                    // There is no wait after the last attempt: 15 attempts make 14 waits, 28
                    // seconds in total.
                    if (attempt < 14) {
                        delay(2_000)
                    }
                }
                // Reached only when all 15 attempts returned neither a connection nor an inactive
                // call.
                _state.update { it.copy(joinStatus = "pending_retry") }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (_state.value.ownerId == owner) {
                    fail(error)
                }
            } finally {
                // pendingJoin is refreshed only while this booking is still selected, so a newer
                // selection keeps its own value.
                if (_state.value.ownerId == owner) {
                    _state.update {
                        it.copy(
                            joinBusy = false,
                            pendingJoin = if (it.selectedId == booking.id) {
                                repository.pendingJoin(booking.id)
                            } else {
                                it.pendingJoin
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Builds the ViewModel from the application container and the member ViewModel. It returns
     * this ViewModel whatever modelClass is requested, so the cast is unchecked.
     */
    class Factory(
        private val application: TtmApplication,
        private val members: MemberViewModel,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PaidAppointmentsViewModel(
                repository = application.container.paidAppointments,
                media = application.container.calls,
                memberIds = memberIdFlow(members.state),
                events = members.platformEvents,
            ) as T
    }
}

/*
 * Holds the restricted-credits screen state for whichever member is signed in. It loads
 * reinvestment and bundle data together, and runs quote, convert and claim requests one at a time.
 * Every write is guarded by an owner check, so results that arrive after the member changes are
 * dropped. Receipts recorded locally stay in the lists until a fresh load returns them. Two things
 * keep work from overlapping: the `reads` mutex queues loads, and the `busy` flag rejects a second
 * mutation while one is running.
 */
package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.data.ApiException
import com.melvito.android.domain.BundleOffer
import com.melvito.android.domain.BundleClaim
import com.melvito.android.domain.BundleQuote
import com.melvito.android.domain.ReinvestmentPolicy
import com.melvito.android.domain.ReinvestmentQuote
import com.melvito.android.domain.ReinvestmentRecord
import com.melvito.android.domain.RestrictedCreditsRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RestrictedCreditsViewModel(
    private val repository: RestrictedCreditsRepository,
    owners: Flow<String?>,
) : ViewModel() {
    private val _state = MutableStateFlow(RestrictedCreditsUiState())
    val state: StateFlow<RestrictedCreditsUiState> = _state.asStateFlow()
    /**
     * Serialises `load` calls so two refreshes never interleave their state updates.
     */
    private val reads = Mutex()

    init {
        viewModelScope.launch {
            // Each new owner replaces the whole state, which drops the previous member's data,
            // quotes and errors. Because of `distinctUntilChanged`, re-emitting the same id does
            // not wipe anything.
            owners.distinctUntilChanged().collect { owner ->
                _state.value = RestrictedCreditsUiState(ownerId = owner)
                if (owner != null) syncPending()
            }
        }
    }

    /**
     * Copies the repository's pending values for the "conversion" and "bundle" keys into state. It
     * runs after loads, after mutations and when a non-null owner appears.
     */
    private fun syncPending() = _state.update {
        it.copy(
            conversionPending = repository.pending("conversion"),
            bundlePending = repository.pending("bundle"),
        )
    }

    /**
     * Returns the Job so mutations can join it. With no owner, the launched coroutine finishes
     * without fetching.
     */
    fun load() = viewModelScope.launch {
        reads.withLock {
            val owner = _state.value.ownerId ?: return@withLock
            _state.update { it.copy(loading = true) }
            try {
                // The two fetches run in parallel. Each failure is captured as a Result, so one
                // failing does not cancel the other. Cancellation is rethrown so the coroutine can
                // still stop.
                supervisorScope {
                    val conversion = async {
                        runCatching { repository.reinvestment() }.onFailure { if (it is CancellationException) throw it }
                    }
                    val bundle = async {
                        runCatching { repository.bundles() }.onFailure { if (it is CancellationException) throw it }
                    }
                    val conversionResult = conversion.await()
                    val bundleResult = bundle.await()
                    // If the owner changed during the fetch, the results are discarded and the
                    // pending sync below is skipped.
                    if (_state.value.ownerId != owner) return@supervisorScope
                    _state.update { current ->
                        current.copy(
                            // Keep locally recorded receipts that the fresh list does not contain yet.
                            conversion = conversionResult.getOrNull()?.let { fresh ->
                                val known = ((current.conversion?.items ?: emptyList()) +
                                    listOfNotNull(current.lastConversion)).distinctBy { it.id }
                                // Fresh items come first, followed by known records the server has
                                // not returned yet. Example: fresh ids [a, b], current [b, c] and
                                // lastConversion d give [a, b, c, d]. If the fetch failed, the old
                                // list stays and the unavailable flag is set.
                                fresh.copy(
                                    items = fresh.items +
                                        known.filterNot { record -> fresh.items.any { it.id == record.id } },
                                )
                            } ?: current.conversion,
                            bundles = bundleResult.getOrNull()?.let { fresh ->
                                val known = ((current.bundles?.claims ?: emptyList()) +
                                    listOfNotNull(current.lastClaim)).distinctBy { it.id }
                                // Merges claims the same way as conversions, using `lastClaim`.
                                fresh.copy(
                                    claims = fresh.claims +
                                        known.filterNot { claim -> fresh.claims.any { it.id == claim.id } },
                                )
                            } ?: current.bundles,
                            conversionUnavailable = conversionResult.isFailure,
                            bundlesUnavailable = bundleResult.isFailure,
                        )
                    }
                    syncPending()
                }
            } finally {
                // Loading is cleared only for the same owner, because an owner switch has already
                // replaced the state.
                if (_state.value.ownerId == owner) _state.update { it.copy(loading = false) }
            }
        }
    }

    /**
     * Runs one request at a time: a call made while `busy` is set is ignored. The previous error
     * is cleared at the start.
     */
    private fun mutate(action: suspend (String) -> Unit) = viewModelScope.launch {
        if (_state.value.busy) return@launch
        val owner = _state.value.ownerId ?: return@launch
        _state.update { it.copy(busy = true, error = null) }
        try {
            action(owner)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            if (_state.value.ownerId == owner) _state.update {
                // These codes mean the quote no longer matches the server's terms. In that case
                // both quotes are dropped and the terms-changed message is shown. Any other
                // failure keeps the quotes and shows the generic message.
                val stale = error is ApiException && error.code in setOf(
                    "reinvestment_policy_changed",
                    "reinvestment_recovery_changed",
                    "promotional_terms_changed",
                    "reinvestment_quote_expired",
                    "promotional_quote_expired",
                )
                it.copy(
                    conversionQuote = if (stale) null else it.conversionQuote,
                    bundleQuote = if (stale) null else it.bundleQuote,
                    error = if (stale) R.string.restricted_terms_changed else R.string.restricted_request_failed,
                )
            }
        } finally {
            // Pending values and `busy` are restored only if the same member is still shown.
            if (_state.value.ownerId == owner) {
                syncPending()
                _state.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * The old quote is cleared first, so it is never shown while a new one is requested or after
     * that request fails.
     */
    fun quoteConversion(amountMinor: Long, displayed: ReinvestmentPolicy) = mutate { owner ->
        _state.update { it.copy(conversionQuote = null) }
        val quote = repository.quoteReinvestment(amountMinor, displayed)
        if (_state.value.ownerId == owner) _state.update { it.copy(conversionQuote = quote) }
    }

    /**
     * `busy` stays set through the reload, because `load().join()` runs inside the mutation.
     */
    fun convert(quote: ReinvestmentQuote, accepted: Boolean) = mutate { owner ->
        val receipt = repository.convert(quote, accepted)
        recordConversion(owner, receipt)
        if (_state.value.ownerId == owner) load().join()
    }

    /**
     * The repository may return no receipt; the data is reloaded either way.
     */
    fun recoverConversion() = mutate { owner ->
        repository.recoverConversion()?.let { recordConversion(owner, it) }
        if (_state.value.ownerId == owner) load().join()
    }

    /**
     * Puts the receipt at the top and removes any record with the same id. If no list has loaded
     * yet, only `lastConversion` is set, and `load` merges it in later.
     */
    private fun recordConversion(owner: String, receipt: ReinvestmentRecord) {
        if (_state.value.ownerId == owner) _state.update { current ->
            current.copy(
                conversion = current.conversion?.run {
                    copy(items = listOf(receipt) + items.filterNot { it.id == receipt.id })
                },
                conversionQuote = null,
                lastConversion = receipt,
            )
        }
    }

    /**
     * Clears the previous bundle quote before requesting a new one, and stores the result only if
     * the owner is unchanged.
     */
    fun quoteBundle(displayed: BundleOffer) = mutate { owner ->
        _state.update { it.copy(bundleQuote = null) }
        val quote = repository.quoteBundle(displayed)
        if (_state.value.ownerId == owner) _state.update { it.copy(bundleQuote = quote) }
    }

    fun claim(quote: BundleQuote, accepted: Boolean) = mutate { owner ->
        val receipt = repository.claim(quote, accepted)
        recordClaim(owner, receipt)
        if (_state.value.ownerId == owner) load().join()
    }

    fun recoverClaim() = mutate { owner ->
        val receipt = repository.recoverClaim()
        recordClaim(owner, receipt)
        if (_state.value.ownerId == owner) load().join()
    }

    /**
     * Same scheme as `recordConversion`, applied to bundle claims.
     */
    private fun recordClaim(owner: String, receipt: BundleClaim) {
        if (_state.value.ownerId == owner) _state.update { current ->
            current.copy(
                bundles = current.bundles?.run {
                    copy(claims = listOf(receipt) + claims.filterNot { it.id == receipt.id })
                },
                bundleQuote = null,
                lastClaim = receipt,
            )
        }
    }

    /**
     * Ignored while busy, so a quote can't vanish while a request that uses it is still running.
     */
    fun dismissConversion() {
        if (!_state.value.busy) _state.update { it.copy(conversionQuote = null) }
    }

    fun dismissBundle() {
        if (!_state.value.busy) _state.update { it.copy(bundleQuote = null) }
    }

    /**
     * Builds the ViewModel with the repository from the application's container, plus a flow of
     * the member's id taken from the member ViewModel's state.
     */
    class Factory(
        private val application: TtmApplication,
        private val members: MemberViewModel,
    ) : ViewModelProvider.Factory {
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return RestrictedCreditsViewModel(
                application.container.restrictedCredits,
                members.state.map { it.member?.id },
            ) as T
        }
    }
}

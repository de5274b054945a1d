package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.R
import com.melvito.android.data.ApiException
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.Registration
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel internal constructor(
    private val repository: MemberRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState(isLoading = true))
    val state: StateFlow<UiState> = _state.asStateFlow()

    // Runs a user action with the busy flag set and turns failures into a message.
    private fun operation(block: suspend () -> Unit): Job {
        return viewModelScope.launch {
            // Any earlier message is cleared as each action starts.
            _state.update { state -> state.copy(isBusy = true, messageText = null) }
            try {
                block()
            } catch (cancellation: CancellationException) {
                // Cancellation is rethrown so a cancelled job never shows up as an error message.
                throw cancellation
            } catch (error: Exception) {
                if (error is ApiException && error.code == "advanced_search_required") {
                    // The feature list is reloaded before the error message is shown.
                    refreshFeatures()
                }
                // A 401 only ends the session when a member is signed in; without one, such as a
                // failed login, the message is shown.
                if (error !is ApiException || error.status != 401 || _state.value.member == null) {
                    _state.update { state ->
                        state.copy(isLoading = false, messageText = error.message ?: "Please try again.")
                    }
                } else {
                    // A rejected session of a signed-in member ends the session and resets the state.
                    clearSession()
                    repository.logout()
                    // The whole state is replaced, dropping the member and every loaded field.
                    _state.value = UiState(isLoading = false, messageText = error.message)
                }
            } finally {
                // Runs on success, failure and cancellation, so the busy and refreshing flags
                // never stay set.
                _state.update { state -> state.copy(isBusy = false, isRefreshing = false) }
            }
        }
    }

    fun signIn(): Job {
        return operation {
            val member = repository.developmentSignIn()
            // The member is stored before realtime and home loading start.
            _state.update { state -> state.copy(member = member) }
            startRealtime(member)
            loadHome()
        }
    }

    fun login(email: String, password: String): Job {
        return operation {
            val member = repository.login(email, password)
            _state.update { state -> state.copy(member = member) }
            startRealtime(member)
            loadHome()
        }
    }

    fun register(registration: Registration): Job {
        var model: Job = operation {
                val challenge = repository.register(registration)
                _state.update { state -> state.copy(pendingVerification = challenge) }
            }
        return model
    }

    fun cancelVerification() {
        repository.cancelVerification()
        // Both the text and the resource message are cleared with the pending challenge.
        _state.update { state ->
            state.copy(messageText = null, pendingVerification = null, messageResId = null)
        }
    }

    fun requestRecovery(email: String): Job {
        return operation {
            repository.requestRecovery(email)
            _state.update { state -> state.copy(messageResId = R.string.recovery_requested) }
        }
    }
}

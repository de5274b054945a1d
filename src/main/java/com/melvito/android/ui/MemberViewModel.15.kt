package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.MemberServiceCase
import com.melvito.android.domain.MemberServicesRepository
import com.melvito.android.domain.ServiceMessage
import com.melvito.android.domain.ServiceOffer
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

// This file is an excerpt of MemberViewModel: it holds the service-case operations
// (create, reply, cancel, load) and the helper that syncs pending service state.
// Members used here but declared in other parts:
//   private suspend fun readServices()
//   private fun serviceOperation(mutation: Boolean, block: suspend () -> Unit): Job
//   private suspend fun readServiceCase(id: String)
class MemberViewModel(
    private val repository: MemberRepository,
    private val services: MemberServicesRepository,
) : ViewModel() {
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    private val _effects = MutableSharedFlow<Effect>()

    fun loadServiceCase(id: String) = serviceOperation { readServiceCase(id) }

    private fun syncPendingService(): Unit {
        val pending = services.pendingAttempt()
        _state.update {
            // The pending attempt is stored top-level as well, because services may still be null.
            it.copy(services = it.services?.copy(pendingAttempt = pending), pendingServiceAction = pending)
        }
    }

    fun createService(offer: ServiceOffer, subject: String, message: String, consent: Boolean) = serviceOperation(mutation = true) {
        try {
            val detail = services.create(offer, subject, message, consent)
            _state.update { it.copy(serviceDetail = detail, serviceReply = "", serviceCaseId = detail.case.id) }
            _effects.emit(Effect.Navigate("service-case/${detail.case.id}"))
        } finally {
            // Runs even when create fails, so the pending attempt is always reflected. The list is
            // reread only once no attempt remains pending.
            syncPendingService()
            if (services.pendingAttempt() == null) readServices()
        }
    }

    /**
     * Caps the draft at 5,000 characters.
     */
    fun setServiceReply(text: String): Unit = _state.update { it.copy(serviceReply = text.take(5_000)) }

    fun replyService() = serviceOperation(mutation = true) {
        val current = _state.value
        // Replies only when the loaded detail belongs to the selected case; otherwise nothing is
        // sent.
        val case = current.serviceDetail?.case?.takeIf { it.id == current.serviceCaseId } ?: return@serviceOperation
        try {
            val message = services.reply(case, current.serviceReply)
            _state.update {
                // The user may have switched cases while the reply was in flight, so only the
                // matching case is updated. distinctBy keeps a message from appearing twice if it
                // is already listed.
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
            val detail = services.cancel(case)
            _state.update {
                // Same guard as replying: another case's detail is left untouched.
                if (it.serviceCaseId == case.id) it.copy(serviceDetail = detail, serviceReply = "") else it
            }
            readServices()
        } finally {
            syncPendingService()
        }
    }

}

package com.melvito.android.ui

import android.app.Application
import androidx.lifecycle.ViewModel
import com.melvito.android.data.ApiException
import com.melvito.android.domain.MediaRepository
import com.melvito.android.domain.MemberRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import java.util.concurrent.CancellationException

class MemberViewModel private constructor(application: Application) : ViewModel() {
    private val repository = MemberRepository(MemberSession(application), MemberApiClient())
    private val media = MediaRepository(MemberSession(application), MemberApiClient())
    private val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()
    private val _effects = MutableSharedFlow<Effect>()

    fun loadPhotos(): Job = operation {
        val items = media.mine()
        val requests = media.albumRequests()
        val people = mutableMapOf<String, String>()
        // Each id is fetched once, and the member's own id is skipped. An owner who is also a
        // requester elsewhere is loaded a single time.
        requests
            .flatMap { listOf(it.ownerId, it.requesterId) }
            .filter { it != _state.value.member?.id }
            .distinct()
            .forEach { id ->
                try {
                    people[id] = repository.profile(id).name
                } catch (error: CancellationException) {
                    // Coroutine cancellation is rethrown rather than swallowed by the catch-all
                    // below, so cancelling the job still stops the loop.
                    throw error
                } catch (_: Exception) {
                    // Names that cannot be loaded are left out.
                }
            }
        // Photos, requests and names land in one update, so observers never see requests without
        // their names.
        _state.update { it.copy(photos = items, requests = requests, people = people) }
    }

    // Loads the gallery photos of the given profile while it is still the visible one.
    fun loadProfilePhotos(id: String): Job = operation {
        try {
            val photos = media.profile(id)
            _state.update {
                // The visible profile may have changed during the fetch. Results for any other id
                // are dropped.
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
            // The error is still rethrown after clearing, including for statuses other than 403
            // and 404.
            throw error
        }
    }

    fun loadMediaConfiguration(): Job = operation {
        val value = media.configuration()
        _state.update { it.copy(configuration = value) }
    }

    fun uploadPhoto(kind: String, title: String, bytes: ByteArray, evidenceType: String?): Job = operation {
        media.upload(kind, title, bytes, "image/jpeg", evidenceType)
        // The upload waits for the refreshed list before the notice is emitted.
        loadPhotos().join()
        _effects.emit(Effect.Notice("Photo uploaded for review"))
    }

    fun uploadIntro(title: String, bytes: ByteArray, contentType: String, language: String): Job = operation {
        media.uploadIntro(title, bytes, contentType, language)
        loadPhotos().join()
    }

}

package com.melvito.android.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.melvito.android.domain.MemberRepository
import com.melvito.android.domain.Profile
import com.melvito.android.domain.ProfileFilters
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class MemberViewModel(
    private val repository: MemberRepository,
) : ViewModel() {
    /**
     * Cached home data seeds the first state. More pages are assumed only when exactly 20 cached
     * items exist. The spinner shows only when there is no cache at all, so an empty cached list
     * shows no spinner.
     */
    private val _state = MutableStateFlow(
        UiState(
            profilesHasMore =
            repository.cachedHome()?.size == 20,
            profiles = repository.cachedHome().orEmpty(),
            isLoading =
            repository.cachedHome() ==
                null,
        ),
    )
    val state: StateFlow<UiState> = _state

    /**
     * There is no replay or buffer, so an effect emitted while nothing collects is dropped, and
     * emit waits while a collector is busy.
     */
    private val _effects = MutableSharedFlow<Effect>()
    fun showPlacements() = viewModelScope.launch {
        _effects.emit(Effect.Navigate("placements"))
    }

    fun refresh() = operation {
        loadHome()
    }

    fun applyFilters(filters: ProfileFilters) = operation {
        // Filters are saved before loadHome so the state holds them when it runs.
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
        _state.update { it.copy(profile = null, isProfileLoading = true, photos = emptyList()) }
        val profile = repository.profile(id)
        _state.update { it.copy(profile = profile) }
        loadProfilePhotos(id)
        loadAlbumStatus(id)
    }

    /**
     * The new value is the passed profile's flag inverted, not the current state's.
     */
    fun toggleFavourite(profile: Profile) = operation {
        repository.setFavourite(
            profile.id,
            !profile.isFavourite,
        )
        val saved = repository.favourites()
        // Every copy of the profile is flipped so the list, the detail view and the paid lists
        // agree.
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

}

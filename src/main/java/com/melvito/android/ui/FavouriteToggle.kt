package com.melvito.android.ui

import com.melvito.android.domain.Profile

/**
 * Internal, so the screens that list profiles share it as their favourite callback.
 */
internal class FavouriteToggle(
    private val model: MemberViewModel,
) : (Profile) -> Unit {
    override fun invoke(profile: Profile) {
        model.toggleFavourite(profile)
    }
}

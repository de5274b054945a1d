package com.melvito.android.ui

import com.melvito.android.domain.Profile

/**
 * Private, so only code in this file can use it as a profile callback.
 */
private class FavouriteToggle(
    private val model: MemberViewModel,
) : (Profile) -> Unit {
    override fun invoke(profile: Profile) {
        model.toggleFavourite(profile)
    }
}

package com.melvito.android.ui

import kotlinx.coroutines.delay
import kotlinx.coroutines.yield

// Revalidates private media once, then keeps refreshing album data every 15 s while on an album-related route.
suspend fun pollRoute(model: MemberViewModel, route: String) {
    yield()
    model.revalidatePrivateMedia().join()
    val albumRoute = route in setOf("profile/{id}", "album-access")
    // Other routes stop after the single revalidation.
    if (!albumRoute) return
    while (true) {
        // Waiting first puts the first refresh 15 s after revalidation.
        delay(15_000)
        if (route == "album-access") {
            model.loadAlbumManagement().join()
        } else {
            // With no profile loaded, this round is skipped.
            model.state.value.profile?.id?.let { profileId ->
                model.loadProfilePhotos(profileId).join()
                model.loadAlbumStatus(profileId).join()
            }
        }
    }
}

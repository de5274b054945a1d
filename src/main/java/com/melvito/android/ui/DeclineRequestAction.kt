package com.melvito.android.ui

import com.melvito.android.domain.PaidAlbumRequest

internal class DeclineRequestAction(
    private val model: MemberViewModel,
    private val request: PaidAlbumRequest,
) : () -> Unit {
    /**
     * Declines at once with no confirmation, passing "declined" and false to the model.
     */
    override fun invoke() {
        model.reviewPaidAlbum(request, "declined", false)
    }
}

package com.melvito.android.ui

import com.melvito.android.domain.PaidAlbumRequest

internal class ViewOwnerProfileAction(
    private val model: MemberViewModel,
    private val request: PaidAlbumRequest,
) : () -> Unit {
    /**
     * The profile shown is chosen by the request's ownerId field.
     */
    override fun invoke() {
        model.viewProfile(request.ownerId)
    }
}

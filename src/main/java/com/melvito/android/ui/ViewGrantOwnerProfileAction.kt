package com.melvito.android.ui

import com.melvito.android.domain.PaidAlbumGrant

internal class ViewGrantOwnerProfileAction(
    private val model: MemberViewModel,
    private val grant: PaidAlbumGrant,
) : () -> Unit {
    /**
     * Same as the request version, but ownerId comes from a grant.
     */
    override fun invoke() {
        model.viewProfile(grant.ownerId)
    }
}

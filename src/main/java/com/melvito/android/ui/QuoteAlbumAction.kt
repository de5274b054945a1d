package com.melvito.android.ui

import com.melvito.android.domain.PaidAlbumRequest

internal class QuoteAlbumAction(
    private val model: MemberViewModel,
    private val request: PaidAlbumRequest,
) : () -> Unit {
    /**
     * Passes the whole request to the model; no local state changes here.
     */
    override fun invoke() {
        model.quoteAlbum(request)
    }
}

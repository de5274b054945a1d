package com.melvito.android.ui

import androidx.compose.runtime.MutableState

import com.melvito.android.domain.PaidAlbumRequest

internal class ReviewRequestAction(
    private val request: PaidAlbumRequest,
    private val review: MutableState<PaidAlbumRequest?>,
) : () -> Unit {
    /**
     * Only stores the request for review; the model is not called here.
     */
    override fun invoke() {
        review.value = request
    }
}

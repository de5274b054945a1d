package com.melvito.android.ui

import androidx.compose.runtime.MutableState

import com.melvito.android.domain.PaidAlbumRequest

internal class RevokeRequestAction(
    private val request: PaidAlbumRequest,
    private val revoke: MutableState<PaidAlbumRequest?>,
) : () -> Unit {
    /**
     * Only stores the request to revoke; the model is not called here.
     */
    override fun invoke() {
        revoke.value = request
    }
}

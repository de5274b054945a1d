package com.melvito.android.ui

import androidx.compose.runtime.MutableState

import com.melvito.android.domain.PaidAlbumGrant

internal class CancelGrantAction(
    private val grant: PaidAlbumGrant,
    private val cancel: MutableState<PaidAlbumGrant?>,
) : () -> Unit {
    /**
     * Only marks the grant for cancellation; the model is not called here.
     */
    override fun invoke() {
        cancel.value = grant
    }
}

package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest

@Composable
fun AlbumAccessScreen(model: MemberViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so album data loads once each time this screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { model.loadAlbumManagement() }
    val management = state.albums
    // Keyed on the loaded settings, so a reload discards any unsaved pick and reselects the saved
    // product, or null when none is set.
    val selectedProduct = remember(management?.settings) {
        mutableStateOf(management?.settings?.product?.id)
    }
    // Null while data is loading or when no listed product matches the selection.
    val selectedOffer = management?.products?.firstOrNull { it.id == selectedProduct.value }
    // Keyed on the settings and the chosen offer, so consent falls back to false whenever either
    // changes and must be given again for the new offer.
    val ownerConsent = remember(management?.settings, selectedOffer) { mutableStateOf(false) }
    val disableTerms = remember { mutableStateOf(false) }
    val requestReview = remember { mutableStateOf<PaidAlbumRequest?>(null) }
    val revokeRequest = remember { mutableStateOf<PaidAlbumRequest?>(null) }
    val cancelGrant = remember { mutableStateOf<PaidAlbumGrant?>(null) }
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp)
    ) {
        albumListContent(
            management,
            model,
            state,
            disableTerms,
            selectedProduct,
            ownerConsent,
            selectedOffer,
            requestReview,
            revokeRequest,
            cancelGrant
        )
    }
    if (disableTerms.value && management != null) {
        AlbumDecisionDialog(R.string.album_disable_offer, R.string.album_disable_terms, state.busy, { disableTerms.value = false }) {
            albumDisableConfirm(model, management, disableTerms)
        }
    }
    // Each dialog shows while its holder is non-null; dismissing clears the holder.
    requestReview.value?.let { request ->
        AlbumApprovalDialog(request, state.busy, { requestReview.value = null }) {
            albumApproveRequest(model, request, requestReview)
        }
    }
    revokeRequest.value?.let { request ->
        AlbumDecisionDialog(R.string.revoke_access, R.string.album_revoke_terms, state.busy, { revokeRequest.value = null }) {
            albumRevokeRequest(model, request, revokeRequest)
        }
    }
    cancelGrant.value?.let { grant ->
        AlbumDecisionDialog(R.string.album_cancel_access, R.string.album_cancel_terms, state.busy, { cancelGrant.value = null }) {
            albumCancelGrant(model, grant, cancelGrant)
        }
    }
    AlbumQuoteDialog(state, model)
}

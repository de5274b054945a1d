package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.AlbumManagement
import com.melvito.android.domain.AlbumProduct
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest

// Owner consent checkbox and the button that enables the selected album offer.
@Composable
private fun LazyItemScope.AlbumOfferItemContent(
    model: MemberViewModel,
    management: AlbumManagement,
    selectedOffer: AlbumProduct?,
    state: State<UiState>,
    ownerConsent: MutableState<Boolean>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        LabelledCheckbox(
            label = stringResource(R.string.album_owner_consent),
            checked = ownerConsent.value,
            enabled = !state.value.busy,
            onCheckedChange = { ownerConsent.value = it },
        )
        // Enabling needs the consent ticked, an active selected offer (a null selection counts as
        // inactive) and no pending album action, so a second request is not sent while one is
        // outstanding.
        Button(
            onClick = {
                AlbumOfferConfirmClick(model, management, selectedOffer, ownerConsent)
            },
            enabled = !state.value.busy &&
                ownerConsent.value &&
                selectedOffer?.active == true &&
                state.value.pendingAlbumAction == null,
        ) {
            Text(stringResource(R.string.album_offer_enable))
        }
    }
}

private fun AlbumOfferConfirmClick(
    model: MemberViewModel,
    management: AlbumManagement,
    selectedOffer: AlbumProduct?,
    ownerConsent: MutableState<Boolean>,
) {
    // adultContent mirrors the consent checkbox; through the button above it is always true,
    // because the button is disabled otherwise.
    model.setAlbumOffer(
        management.settings,
        enabled = true,
        product = selectedOffer,
        adultContent = ownerConsent.value,
    )
}

// Closes the disable confirmation and switches the offer off, keeping the current product.
private fun AlbumOfferDisableClick(
    model: MemberViewModel,
    management: AlbumManagement,
    disable: MutableState<Boolean>,
) {
    disable.value = false
    // Disabling always clears adultContent, whatever it was before.
    model.setAlbumOffer(
        management.settings,
        enabled = false,
        product = management.settings.product,
        adultContent = false,
    )
}

private fun PaidAlbumApproveClick(
    model: MemberViewModel,
    request: PaidAlbumRequest,
    review: MutableState<PaidAlbumRequest?>,
) {
    // Clearing the held request closes its dialog before the review call is made.
    review.value = null
    model.reviewPaidAlbum(request, "approved", true)
}

private fun PaidAlbumRevokeClick(
    model: MemberViewModel,
    request: PaidAlbumRequest,
    revoke: MutableState<PaidAlbumRequest?>,
) {
    // Clearing the held request closes the revoke dialog before the call.
    revoke.value = null
    model.reviewPaidAlbum(request, "revoked", false)
}

private fun PaidAlbumCancelClick(
    model: MemberViewModel,
    grant: PaidAlbumGrant,
    cancel: MutableState<PaidAlbumGrant?>,
) {
    // Clearing the held grant closes the cancel dialog before the call.
    cancel.value = null
    model.cancelPaidAlbum(grant)
}

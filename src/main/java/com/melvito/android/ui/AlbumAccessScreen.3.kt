package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.PaidAlbumGrant
import com.melvito.android.domain.PaidAlbumRequest

@Composable
internal fun AlbumAccessScreen(model: MemberViewModel) {
    val state by model.state.collectAsState()
    val value = state.optionalAlbum
    // The selection is keyed on the product list, so it resets to the first active product
    // whenever the list changes. With no active product it is empty, which matches no offer, so
    // the enable button stays disabled.
    var selectedProduct by remember(value?.products) {
        mutableStateOf(value?.products?.firstOrNull { it.active }?.id.orEmpty())
    }
    var ownerConsent by remember { mutableStateOf(false) }
    var disable by remember { mutableStateOf(false) }
    var review by remember { mutableStateOf<PaidAlbumRequest?>(null) }
    var revoke by remember { mutableStateOf<PaidAlbumRequest?>(null) }
    var cancel by remember { mutableStateOf<PaidAlbumGrant?>(null) }
    // The active product matching the radio selection, if any
    val selectedOffer = value?.products?.firstOrNull { it.active && it.id == selectedProduct }
    LazyColumn(modifier = Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        item { SectionTitle(stringResource(R.string.album_owner)) }
        item { Text(stringResource(R.string.album_operational_notice)) }
        item { OutlinedButton(onClick = model::refreshAlbum, enabled = !state.busy) { Text(stringResource(R.string.refresh)) } }
        item { AlbumRecovery(state, model) }
        if (value == null) {
            if (state.albumsUnavailable) item { Text(stringResource(R.string.module_unavailable), color = accent) }
            // This stops adding list items. The header, notice, refresh and recovery rows stay
            // visible even when album data is absent.
            return@LazyColumn
        }
        item { SectionTitle(stringResource(R.string.current_offer)) }
        // The current offer shows only when settings are enabled and carry a product. If enabled
        // with a null product, nothing is drawn here.
        if (value.settings.enabled) {
            value.settings.product?.let { product ->
                item {
                    AlbumTerms(product)
                    Text(stringResource(R.string.album_offer_enabled), color = accent)
                    OutlinedButton(onClick = { disable = true }, enabled = !state.busy) { Text(stringResource(R.string.album_offer_disable)) }
                }
            }
        }
        // This condition is the exact negation of the one below, so either the notice or the offer
        // picker appears, never both.
        if (!value.enabled || value.products.none { it.active }) {
            item { Text(stringResource(R.string.album_no_paid_offer), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        }
        if (value.enabled && value.products.any { it.active }) {
            items(value.products.filter { it.active }, key = { "offer-${it.id}" }) { product ->
                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}) {
                    // Every action is disabled while the model reports busy, which prevents
                    // overlapping requests.
                    RadioButton(selected = product.id == selectedProduct, onClick = { selectedProduct = product.id }, enabled = !state.busy)
                    Column(Modifier.weight(1f)) {
                        Text(product.title, fontWeight = FontWeight.SemiBold)
                        Text("${product.formattedPrice} · ${product.duration} days", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        if (product.description.isNotBlank()) Text(product.description)
                    }
                }
            }
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = ownerConsent, onCheckedChange = { ownerConsent = it }, enabled = !state.busy)
                    Text(stringResource(R.string.album_owner_consent))
                }
                // Enabling needs the module enabled, owner consent ticked and a selected active
                // offer. The product code sent comes from that offer, not from the raw selection.
                Button(
                    onClick = { model.setAlbumOffer(enabled = true, productCode = selectedOffer?.id, ownerConsent = ownerConsent) },
                    enabled = !state.busy && value.enabled && ownerConsent && selectedOffer != null,
                ) { Text(stringResource(R.string.album_offer_enable)) }
            }
        }
        item { SectionTitle(stringResource(R.string.requests)) }
        if (value.requests.isEmpty()) item { Text(stringResource(R.string.no_requests), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        // Each section prefixes its keys so request, grant and offer ids cannot collide in the
        // shared LazyColumn. A duplicate id within one section would still give duplicate keys,
        // which LazyColumn rejects at runtime.
        items(value.requests, key = { "request-${it.id}" }) { request ->
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A missing profile falls back to showing the raw profile id.
                    Text(request.otherProfile?.displayName ?: "#${request.otherProfileId}", fontWeight = FontWeight.SemiBold)
                    Text(stringResource(request.state.labelResource))
                    Text("${request.timeSeconds.toReadableDateTimeOrDash()} -> ${request.expiresAtSeconds.toReadableDateTimeOrDash()}")
                    request.message?.takeIf { it.isNotBlank() }?.let { Text(it) }
                    // A reviewable request shows only the review action, even if it is also
                    // revocable.
                    if (request.reviewable) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Button(onClick = { review = request }, enabled = !state.busy) { Text(stringResource(R.string.album_review_request)) }
                        }
                    } else if (request.revocable) {
                        OutlinedButton(onClick = { revoke = request }, enabled = !state.busy) { Text(stringResource(R.string.album_revoke_access)) }
                    }
                }
            }
        }
        item { SectionTitle(stringResource(R.string.grants)) }
        if (value.history.isEmpty()) item { Text(stringResource(R.string.no_grants), color = MaterialTheme.colorScheme.onSurfaceVariant) }
        items(value.history, key = { "grant-${it.id}" }) { grant ->
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(grant.otherProfile?.displayName ?: "#${grant.otherProfileId}", fontWeight = FontWeight.SemiBold)
                    Text(
                        when {
                            // Failed is checked before active, so a failed grant never shows as
                            // active.
                            grant.failed -> stringResource(R.string.album_state_failed)
                            grant.active -> stringResource(R.string.active_grant)
                            else -> stringResource(R.string.expired_grant)
                        },
                    )
                    Text(stringResource(R.string.album_state_granted))
                    // The end time prefers the effective end and falls back to the recorded end.
                    Text("${grant.grantedAtSeconds.toReadableDateTimeOrDash()} -> ${(grant.effectiveEndSeconds ?: grant.endedAtSeconds).toReadableDateTimeOrDash()}")
                    Button(onClick = { cancel = grant }, enabled = !state.busy) { Text(stringResource(R.string.album_cancel_grant)) }
                }
            }
        }
    }
    // The dialogs sit outside the LazyColumn, so they are not scrolled away or recycled with list
    // items. Each one closes by clearing its own state.
    review?.let { request ->
        PaidAlbumReviewModal(request = request, model = model, state = state, onClose = { review = null })
    }
    revoke?.let { request ->
        TextConfirmationDialog(
            title = stringResource(R.string.album_revoke_access),
            message = stringResource(R.string.album_revoke_confirmation),
            confirm = stringResource(R.string.album_revoke_access),
            fieldLabel = stringResource(R.string.reason),
            optionalField = true,
            requireExactText = false,
            onConfirm = { reason ->
                model.revokePaidAlbumAccess(request, reason)
                revoke = null
            },
            onDismiss = { revoke = null },
        )
    }
    cancel?.let { grant ->
        TextConfirmationDialog(
            title = stringResource(R.string.album_cancel_grant),
            message = stringResource(R.string.album_cancel_grant_confirmation),
            confirm = stringResource(R.string.album_cancel_grant),
            fieldLabel = stringResource(R.string.reason),
            optionalField = true,
            requireExactText = false,
            onConfirm = { reason -> model.cancelPaidAlbumGrant(grant, reason); cancel = null },
            onDismiss = { cancel = null },
        )
    }
    if (disable) {
        // The flag is cleared before the call, so the dialog closes whatever the outcome.
        // Disabling sends no product and no consent.
        ConfirmationDialog(title = stringResource(R.string.album_offer_disable), message = stringResource(R.string.album_disable_confirmation), confirm = stringResource(R.string.album_offer_disable), onConfirm = {
            disable = false
            model.setAlbumOffer(enabled = false, productCode = null, ownerConsent = false)
        }, onDismiss = { disable = false })
    }
}

package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.AlbumQuote
import java.time.Instant

@Composable
fun AlbumPurchaseDialog(
    quote: AlbumQuote,
    busy: Boolean,
    pending: Boolean,
    dismiss: () -> Unit,
    purchase: (Boolean) -> Unit
) {
    // Consent survives recreation, so the user need not tick it again after rotation.
    var consent by rememberSaveable { mutableStateOf(false) }
    // The loop reads the latest quote through this, not the one captured when the effect started.
    val currentQuote = rememberUpdatedState(quote)
    // Saved across configuration changes and re-checked as soon as the effect runs.
    var valid by rememberSaveable { mutableStateOf(quote.isValidAt(Instant.now())) }
    // Marks the quote as expired once its expiry time has passed.
    LaunchedEffect(quote.quoteId, quote.expiresAt) {
        while (true) {
            val snapshot = currentQuote.value
            val now = Instant.now()
            valid = snapshot.isValidAt(now)
            if (!valid) break
            // Waits until the expiry instant, then re-checks. With expiry 2,000 ms away it sleeps
            // 2,000 ms. The 1 ms floor keeps the loop from spinning without a pause when this
            // clock and Instant.now() disagree near expiry.
            val wait = snapshot.expiresAt.toEpochMilli() - System.currentTimeMillis()
            kotlinx.coroutines.delay(wait.coerceAtLeast(1L))
        }
    }
    // Dismissal is blocked while a purchase is busy or pending. The confirm button also needs
    // consent, a valid quote and enough credits, so purchase always receives true.
    AlertDialog(
        onDismissRequest = { if (!busy && !pending) dismiss() },
        title = {
            Text(stringResource(R.string.album_purchase_title))
        },
        text = {
            Column(
                modifier = Modifier
                    .heightIn(max = 460.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                AlbumTerms(quote.product)
                Text(
                    stringResource(
                        R.string.album_quote_balance,
                        quote.costCredits,
                        quote.availableCredits
                    ),
                    style = MaterialTheme.typography.bodyLarge
                )
                Text(
                    stringResource(
                        R.string.album_quote_until,
                        commerceDate(quote.expiresAt)
                    ),
                    color = warmGray
                )
                LabelledCheckbox(
                    label = stringResource(
                        R.string.album_purchase_consent
                    ),
                    checked = consent,
                    enabled = !busy,
                    onCheckedChange = { consent = it }
                )
                // This notice appears alongside the disabled confirm button, so the user sees why
                // it cannot be pressed.
                if (!valid) {
                    Text(
                        stringResource(R.string.placement_quote_expired),
                        color = accent
                    )
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = { purchase(consent) },
                enabled = !busy &&
                    consent &&
                    valid &&
                    !pending &&
                    quote.availableCredits >= quote.costCredits
            ) {
                Text(stringResource(R.string.album_purchase_action, quote.costCredits))
            }
        },
        dismissButton = {
            TextButton(
                onClick = dismiss,
                enabled = !busy && !pending
            ) {
                Text(stringResource(R.string.album_purchase_cancel))
            }
        }
    )
}

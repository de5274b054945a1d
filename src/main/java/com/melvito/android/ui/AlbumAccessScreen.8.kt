package com.melvito.android.ui

import android.os.SystemClock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import com.melvito.android.domain.AlbumQuote
import kotlinx.coroutines.delay
import kotlin.ranges.coerceAtLeast

@Composable
private fun AlbumQuoteDialog(state: UiState, model: MemberViewModel) {
    // Without a quote, nothing is shown.
    val quote = state.albumQuote ?: return
    AlbumPurchaseDialog(
        quote = quote,
        busy = state.busy,
        pending = state.pendingAlbumAction != null,
        dismiss = remember(model) { { model.dismissAlbumQuote() } },
        purchase = remember(model) { { saveExisting -> model.activateAlbum(saveExisting) } },
    )
}

@Composable
fun AlbumPurchaseDialog(
    quote: AlbumQuote,
    busy: Boolean,
    pending: Boolean,
    dismiss: () -> Unit,
    purchase: (Boolean) -> Unit,
) {
    // Keyed on quoteId, so a new quote starts with consent cleared.
    val consent = remember(quote.quoteId) { mutableStateOf(false) }
    val valid = remember(quote.quoteId) {
        // elapsedRealtime ignores wall-clock changes, so adjusting the device time cannot extend a
        // quote.
        mutableStateOf(SystemClock.elapsedRealtime() < quote.deadlineElapsedMs)
    }
    // Marks the quote as no longer valid once its deadline has passed.
    LaunchedEffect(quote.quoteId) {
        // A deadline already passed gives a zero delay, so validity clears at once; with the
        // deadline at 5000 and now at 5200, it waits 0 ms.
        delay((quote.deadlineElapsedMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L))
        valid.value = false
    }
    // While busy, back presses and outside taps leave the dialog open.
    val close = remember(busy, dismiss) { { if (!busy) dismiss() } }
    AlertDialog(
        onDismissRequest = close,
        title = { Text("Unlock private album?") },
        text = { PurchaseText(quote = quote, busy = busy, consent = consent, valid = valid) },
        confirmButton = { PurchaseConfirmButton(purchase = purchase, consent = consent, busy = busy, pending = pending, quote = quote, valid = valid) },
        dismissButton = { PurchaseDismissButton(dismiss = dismiss, busy = busy, pending = pending) },
    )
}

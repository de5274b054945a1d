/*
 * Shows the gift policy text and a dialog for asking for a refund on one gift receipt. The dialog
 * reads the receipt, the shared UiState and the clock, and sends its actions through
 * MemberViewModel. If a receipt's refund request has not been fetched yet, the dialog loads it
 * once. The dialog then shows one of four views: loading, an existing request, a gift with no
 * terms, or the review deadline with an optional reason field. A refund can be submitted only when
 * every check in canSubmit passes.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.melvito.android.R
import com.melvito.android.domain.CreditReturn
import com.melvito.android.domain.GiftReceipt
import com.melvito.android.domain.GiftTerms
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

// Formats an ISO instant in the local zone; falls back to the raw value when it can't be parsed.
internal fun commerceDate(value: String): String = try {
    // The zone id is added after the time so the reader knows which zone the time is in, and both
    // halves use the same system default zone.
    DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", Locale.getDefault())
        .withZone(ZoneId.systemDefault()).format(Instant.parse(value)) + " · " + ZoneId.systemDefault().id
} catch (_: Throwable) { value }

/**
 * Shows four fixed policy paragraphs, then the version string; policyVersion is the only field of
 * terms it reads.
 */
@Composable
internal fun GiftPolicyDetails(terms: GiftTerms) = Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
    Text(stringResource(R.string.gift_delivery_policy), style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(R.string.gift_cancellation_policy), style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(R.string.gift_review_policy), style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(R.string.gift_no_earnings_policy), color = warmGray, style = MaterialTheme.typography.bodyMedium)
    Text(stringResource(R.string.commercial_policy_version, terms.policyVersion), color = warmGray, style = MaterialTheme.typography.bodySmall)
}

/**
 * The three credit amounts are passed in the order refunded, credited, recovery applied, and the
 * string resource's placeholders must follow that order.
 */
@Composable
internal fun CreditReturnDetails(value: CreditReturn) = Text(
    stringResource(R.string.credit_return_details, value.refundedCredits, value.creditedCredits, value.recoveryAppliedCredits),
    style = MaterialTheme.typography.bodyMedium
)

@Composable
internal fun GiftRefundDialog(
    receipt: GiftReceipt, state: UiState, model: MemberViewModel, dismiss: () -> Unit
) {
    // The draft is remembered per receipt id, so opening the dialog for another receipt starts
    // with an empty reason.
    var reason by remember(receipt.id) { mutableStateOf("") }
    // A receipt without a refund status has no request to wait for; otherwise containsKey
    // separates "not loaded yet" from "loaded".
    val isLoaded = receipt.refundStatus == null || state.giftRefunds.containsKey(receipt.id)
    // The effect restarts only when the receipt id changes and checks isLoaded when it starts, so
    // a receipt already in the map is not fetched again.
    LaunchedEffect(receipt.id) { if (!isLoaded) model.loadGiftRefund(receipt.id) }
    // Null here means no request only once isLoaded is true; before that it means not fetched yet.
    val request = state.giftRefunds[receipt.id]
    // Deadline is the creation time plus the review window; with a window of 86400 seconds it
    // falls one day after createdAt. It is null when there are no terms or createdAt does not
    // parse.
    val deadline = receipt.product.terms?.let {
        runCatching { Instant.parse(receipt.createdAt).plusSeconds(it.refundReviewWindowSeconds) }.getOrNull()
    }
    // A null deadline counts as a closed window.
    val windowOpen = deadline?.isAfter(Instant.now()) == true
    // A null giftSnapshot passes the pending-refund check; a non-null pendingRefund blocks any new
    // request.
    val canSubmit = isLoaded && request == null && receipt.product.terms != null && windowOpen &&
            state.giftSnapshot?.pendingRefund == null
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = {
            if (canSubmit) {
                // The dialog closes right after sending the request without waiting for it to
                // finish. The button is enabled only when the trimmed reason is 10 to 1000
                // characters long, so "too short" (9 characters) keeps it disabled.
                TextButton(
                    onClick = { model.requestGiftRefund(receipt.id, reason); dismiss() },
                    enabled = !state.busy && reason.trim().length in 10..1000
                ) { Text(stringResource(R.string.submit)) }
            } else TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
        },
        dismissButton = {
            if (canSubmit) TextButton(onClick = dismiss) { Text(stringResource(R.string.cancel)) }
        },
        title = { Text(stringResource(R.string.gift_refund_title)) },
        text = {
            Column(
                Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Text(receipt.product.name, style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.gift_refund_no_guarantee), style = MaterialTheme.typography.bodyMedium)
                // Branch order matters: an existing request is shown even when the product has no
                // terms, because that case is checked before the terms-less message.
                when {
                    !isLoaded -> Text(stringResource(R.string.loading), color = warmGray)
                    request != null -> {
                        Text(
                            stringResource(
                                when (request.status) {
                                    "pending" -> R.string.gift_review_pending
                                    "approved" -> R.string.gift_review_approved
                                    else -> R.string.gift_review_rejected
                                }
                            ),
                            color = accent
                        )
                        Text(request.reason, style = MaterialTheme.typography.bodyMedium)
                        request.reviewReason?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }
                        request.refund?.let { CreditReturnDetails(it) }
                        Text(stringResource(R.string.gift_review_requested_at, commerceDate(request.createdAt)), color = warmGray)
                    }
                    receipt.product.terms == null -> Text(
                        stringResource(R.string.historical_gift_review), color = warmGray
                    )
                    else -> {
                        // The deadline Instant is turned into an ISO string and then formatted
                        // again in the local zone by commerceDate.
                        Text(
                            stringResource(R.string.gift_review_deadline, commerceDate(deadline.toString())),
                            color = warmGray
                        )
                        // The closed-window notice appears together with the deadline, while
                        // canSubmit hides the reason field below.
                        if (!windowOpen) Text(
                            stringResource(R.string.gift_review_window_closed), color = accent
                        )
                        // take(1000) keeps the text at the button's upper limit; the 10-character
                        // minimum is checked only on the trimmed text at the submit button.
                        if (canSubmit) OutlinedTextField(
                            value = reason,
                            onValueChange = { reason = it.take(1000) },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text(stringResource(R.string.refund_reason)) },
                            supportingText = { Text(stringResource(R.string.refund_reason_hint)) },
                            minLines = 3
                        )
                    }
                }
            }
        }
    )
}

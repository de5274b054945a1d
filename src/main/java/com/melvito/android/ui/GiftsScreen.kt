/*
 * Builds two Compose screens, one for gifts and one for referrals, that read everything from
 * MemberViewModel.state and send every user action back to the model. Each screen collects the
 * state with lifecycle awareness and starts a load in a LaunchedEffect. It then fills a LazyColumn
 * that shows only the header and the reload button until the loaded snapshot or summary is
 * non-null. The gift screen goes from product and recipient choice, to a quote that must be
 * accepted before it expires, and then to receipts with audit and refund actions. The referral
 * screen shows programme terms, the member's shareable code, a claim form and the list of referred
 * members, and relies on the private helpers below for terms and money formatting.
 */
package com.melvito.android.ui

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.GiftReceipt
import com.melvito.android.domain.ReferralProgramme
import kotlinx.coroutines.delay
import java.text.NumberFormat
import java.time.Instant
import java.util.Currency
import kotlin.math.pow

@Composable
fun GiftsScreen(model: MemberViewModel, conversationId: String? = null) {
    // The delegated state is read on every recomposition, so each branch below reflects the latest
    // model state and is rebuilt when it changes.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on conversationId, so the gifts reload whenever the screen is shown for a different
    // conversation, as well as on first composition.
    LaunchedEffect(conversationId) { model.loadGifts(conversationId) }
    val snapshot = state.giftSnapshot
    // Non-null only while the refund dialog is open; it is set by a receipt's refund button and
    // cleared by the dialog's dismiss callback.
    var refundFor by remember { mutableStateOf<GiftReceipt?>(null) }
    // The product last chosen; a recipient is quoted for it, or for the first active product.
    var giftProduct by remember { mutableStateOf<String?>(null) }
    // Holds wall-clock milliseconds as observable state; the quote card compares the expiry
    // against it, so each update forces that check to run again.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second so the quote expiry is re-evaluated.
    LaunchedEffect(state.giftQuote?.quoteId) {
        // The loop runs until the effect is cancelled, which happens when the quote id changes or
        // the screen leaves composition; a new quote restarts the ticker.
        while (true) { now.longValue = System.currentTimeMillis(); delay(1_000) }
    }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item {
            Text(stringResource(R.string.gifts), style = MaterialTheme.typography.headlineLarge)
            Text(stringResource(R.string.gifts_recognition_only), color = warmGray, style = MaterialTheme.typography.bodyLarge)
            OutlinedButton(onClick = { model.loadGifts(conversationId) }, enabled = !state.busy) {
                Text(stringResource(R.string.reload))
            }
        }
        // Returning from the LazyColumn builder drops every later item, so only the title,
        // explanation and reload button appear before the first snapshot arrives.
        if (snapshot == null) return@LazyColumn
        item {
            LabelledSwitch(
                stringResource(R.string.accept_gifts),
                snapshot.acceptGifts,
                !state.busy,
            ) { model.setAcceptGifts(it) }
        }
        // A pending refund gets its own retry card, which resubmits the stored gift id and reason
        // with the final argument set to true.
        snapshot.pendingRefund?.let { pending ->
            item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(stringResource(R.string.gift_review_recovery), style = MaterialTheme.typography.bodyLarge)
                    Button(
                        onClick = { model.requestGiftRefund(pending.giftId, pending.reason, true) },
                        enabled = !state.busy,
                    ) { Text(stringResource(R.string.request_gift_refund)) }
                }
            }
        }
        // The notice appears when gifting is switched off or when no product is active; in the
        // second case the enabled branch still renders below it.
        if (!snapshot.catalogue.enabled || snapshot.catalogue.items.none { it.active }) {
            item {
                Text(snapshot.catalogue.message ?: stringResource(R.string.gifts_unavailable), color = warmGray, style = MaterialTheme.typography.bodyLarge)
            }
        }
        // A pending gift takes priority over the whole quote flow, so the member can only recover
        // it, through sendGift with the hold acknowledged, until it is cleared.
        if (snapshot.pending != null) {
            item {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(stringResource(R.string.gift_recovery_body), style = MaterialTheme.typography.bodyLarge)
                    Button(onClick = { model.sendGift(holdAcknowledged = true) }, enabled = !state.busy) {
                        Text(stringResource(R.string.recover_gift))
                    }
                }
            }
        } else if (snapshot.catalogue.enabled) {
            item {
                Text(stringResource(R.string.gift_amount_server), style = MaterialTheme.typography.titleLarge)
                Text(stringResource(R.string.gift_curated), color = warmGray)
            }
            if (state.conversations.isEmpty()) {
                item { Text(stringResource(R.string.gift_matched_only), color = warmGray, style = MaterialTheme.typography.bodyLarge) }
            }
            // Keys carry a prefix because recipients, products and receipts share one LazyColumn
            // key space, and two items with the same key would crash the list.
            items(state.conversations, key = { "recipient-${it.id}" }) { conversation ->
                OutlinedButton(
                    onClick = { (giftProduct ?: snapshot.catalogue.items.firstOrNull { it.active }?.id)?.let { model.startGiftQuote(conversation.id, it) } },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.choose_recipient, conversation.profile.name)) }
            }
            items(snapshot.catalogue.items.filter { it.active }, key = { "product-${it.id}" }) { product ->
                OutlinedButton(
                    onClick = { giftProduct = product.id; model.quoteGift(product.id) },
                    enabled = !state.busy,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text(stringResource(R.string.select_product, product.name, "${product.credits}c", stringResource(R.string.placement_spending_bucket))) }
            }
            state.giftQuote?.let { quote ->
                item {
                    // Null when the quoted conversation is no longer in the list, which blanks the
                    // recipient line and disables sending.
                    val recipient = state.conversations.firstOrNull { it.id == quote.conversationId }?.profile?.name
                    // An expiry that cannot be parsed falls back to 0, so the quote counts as
                    // expired at once and the send button stays disabled.
                    val expiresAt = runCatching { Instant.parse(quote.expiresAt).toEpochMilli() }.getOrDefault(0L)
                    val valid = expiresAt > now.longValue
                    // Keyed on quoteId, so each new quote starts with the policy unticked and an
                    // earlier acceptance never carries over.
                    val policyAccepted = remember(quote.quoteId) { mutableStateOf(false) }
                    val terms = quote.product.terms
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        HorizontalDivider()
                        Text(stringResource(R.string.gift_quote_title), style = MaterialTheme.typography.titleLarge)
                        Text(quote.product.name, style = MaterialTheme.typography.bodyLarge)
                        Text(recipient.orEmpty(), style = MaterialTheme.typography.bodyLarge)
                        Text(stringResource(R.string.gift_quote_cost, quote.costCredits, quote.availableCredits), style = MaterialTheme.typography.bodyLarge)
                        Text(stringResource(R.string.gifts_recognition_only), color = warmGray)
                        if (terms != null) {
                            GiftPolicyDetails(terms)
                        } else {
                            Text(stringResource(R.string.gift_policy_unavailable), color = accent)
                        }
                        // The checkbox can only be ticked when the product has terms to accept.
                        LabelledCheckbox(
                            stringResource(R.string.accept_gift_policy),
                            policyAccepted.value,
                            !state.busy && terms != null,
                        ) { policyAccepted.value = it }
                        if (!valid) Text(stringResource(R.string.gift_quote_expired), color = accent)
                        // For example, a cost of 50 against 40 available credits shows this
                        // warning and fails the matching check on the send button.
                        if (quote.availableCredits < quote.costCredits) Text(stringResource(R.string.call_insufficient_credits), color = accent)
                        // Sending needs every condition at once: not busy, quote unexpired, enough
                        // credits, a known recipient, terms present and accepted.
                        Button(
                            onClick = { model.sendGift(giftPolicyAccepted = policyAccepted.value) },
                            enabled = !state.busy && valid && quote.availableCredits >= quote.costCredits && recipient != null && policyAccepted.value && terms != null,
                        ) { Text(stringResource(R.string.send_gift)) }
                        TextButton(onClick = model::dismissGiftQuote, enabled = !state.busy) { Text(stringResource(R.string.cancel)) }
                    }
                }
            }
        }
        item { HorizontalDivider() }
        // The empty-history text is an extra item, so the divider above still separates it from
        // the quote flow.
        if (snapshot.receipts.isEmpty()) item { Text(stringResource(R.string.gift_recognition), color = warmGray) }
        items(snapshot.receipts, key = { "receipt-${it.id}" }) { receipt ->
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // A receipt counts as sent only when its sender id equals the current member's id;
                // any other receipt is labelled as received.
                Text(
                    stringResource(if (receipt.senderId == state.member?.id) R.string.gift_sent else R.string.gift_received, receipt.id),
                    style = MaterialTheme.typography.bodyLarge,
                )
                Text(stringResource(R.string.gift_receipt_summary, receipt.product.name, receipt.status), color = warmGray)
                // The history of a sent gift is its refund review, the one record kept per gift.
                val auditEvents = state.giftRefunds[receipt.id]?.let(::listOf)
                // Audit events are fetched only once per receipt. Later taps do nothing once the
                // events are held in giftRefunds.
                TextButton(onClick = { if (auditEvents == null) model.loadGiftRefund(receipt.id) }, enabled = !state.busy && receipt.senderId == state.member?.id) {
                    Text(stringResource(R.string.view_audit))
                }
                auditEvents?.forEach { event ->
                    Text(
                        stringResource(R.string.gift_audit_event, event.status, relativeClock(event.createdAt, null)),
                        color = warmGray,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // A refund can only be requested on a sent gift that the sender paid for. The
                // button is hidden once the state is "requested" or "declined".
                if (
                    receipt.senderId == state.member?.id &&
                    receipt.refundStatus != "requested" &&
                    receipt.refundStatus != "declined"
                ) {
                    OutlinedButton(onClick = { refundFor = receipt }, enabled = !state.busy, modifier = Modifier.fillMaxWidth()) {
                        Text(stringResource(R.string.request_gift_refund))
                    }
                } else if (receipt.refundStatus == "requested") {
                    Text(stringResource(R.string.gift_refund_requested_status), color = warmGray)
                }
            }
        }
    }
    // The dialog is composed outside the LazyColumn, so it stays open while the list scrolls or
    // rebuilds.
    refundFor?.let { target ->
        GiftRefundDialog(target, state, model, dismiss = { refundFor = null })
    }
}

@Composable
fun ReferralsScreen(model: MemberViewModel) {
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so referrals load once each time the screen enters composition; the button
    // above reloads on demand.
    LaunchedEffect(Unit) { model.loadReferrals() }
    val summary = state.referralSummary
    val context = LocalContext.current
    // Plain remember keeps the typed code across recompositions but not once the screen leaves
    // composition.
    val code = remember { mutableStateOf("") }
    // Keyed on the programme, so a different programme from a reload clears the acceptance and the
    // member must accept the new terms.
    val termsAccepted = remember(summary?.programme) { mutableStateOf(false) }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item {
            Text(stringResource(R.string.referrals), style = MaterialTheme.typography.headlineLarge)
            OutlinedButton(onClick = { model.loadReferrals() }, enabled = !state.busy) { Text(stringResource(R.string.reload)) }
        }
        if (summary == null) return@LazyColumn
        item { Text(stringResource(R.string.referrals_body), color = warmGray) }
        // When the programme is disabled, the server message is shown, or the general body text
        // again if there is no message.
        if (!summary.enabled) item { Text(summary.message ?: stringResource(R.string.referrals_body), color = warmGray) }
        summary.programme?.let { programme ->
            item { ReferralPolicyDetails(programme) }
        }
        // "!= true" also matches a null programme, so an enabled programme without terms shows the
        // configuration notice and not the claim form.
        if (summary.enabled && summary.programme?.claimTermsReady != true) {
            item { ProductNotice(stringResource(R.string.referral_programme_configuration_required)) }
        }
        if (summary.enabled && summary.programme?.claimTermsReady == true) {
            // Without a code, only the button that requests one is shown; the code and the share
            // action appear once the summary carries it.
            if (summary.code == null) {
                item { OutlinedButton(onClick = { model.requestReferralCode() }, enabled = !state.busy) { Text(stringResource(R.string.see_referral_code)) } }
            } else {
                item {
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(stringResource(R.string.your_referral_code), style = MaterialTheme.typography.titleLarge)
                        SelectionContainer { Text(summary.code, style = MaterialTheme.typography.bodyLarge) }
                        // Opens the system chooser for a plain-text send, so the member picks the
                        // app that shares the formatted code.
                        OutlinedButton(onClick = {
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND)
                                        .setType("text/plain")
                                        .putExtra(Intent.EXTRA_TEXT, context.getString(R.string.referral_share, summary.code)),
                                    context.getString(R.string.share_referral),
                                ),
                            )
                        }) { Text(stringResource(R.string.share_referral)) }
                    }
                }
            }
            // A member who has already claimed a sponsor sees a notice in place of the claim form.
            if (summary.claimed) item { ProductNotice(stringResource(R.string.referral_sponsor_claimed)) }
            else item {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    OutlinedTextField(
                        code.value,
                        { code.value = it.trim().take(40) },
                        label = { Text(stringResource(R.string.referral_code)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    Text(stringResource(R.string.referral_claim_body), color = warmGray)
                    LabelledCheckbox(
                        stringResource(R.string.accept_referral_policy),
                        termsAccepted.value,
                        !state.busy,
                    ) { termsAccepted.value = it }
                    Button(
                        onClick = { model.claimReferral(code.value, summary.programme, termsAccepted.value) },
                        enabled = !state.busy && code.value.length in 20..40 && termsAccepted.value,
                    ) { Text(stringResource(R.string.claim_referral)) }
                }
            }
        }
        if (summary.items.isEmpty()) item { Text(stringResource(R.string.no_referrals), color = warmGray) }
        // Referral ids are used directly as keys, so they must be unique within the summary's
        // list.
        items(summary.items, key = { it.id }) { item ->
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    stringResource(R.string.referral_member, item.id, cooldownText(item.rewardAvailableAt, nowMillis = null)),
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Only "qualified" entries show a reward; the first ten characters of expiresAt
                // are the date part of an ISO-8601 timestamp.
                if (item.status == "qualified") {
                    Text(
                        stringResource(R.string.referral_rewarded, item.promotionalRewardCredits, item.expiresAt?.take(10).orEmpty()),
                        color = warmGray,
                    )
                } else {
                    Text(stringResource(R.string.referral_pending), color = warmGray)
                }
            }
        }
    }
}

@Composable
private fun ReferralPolicyDetails(programme: ReferralProgramme, historical: Boolean = false) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text(programme.name, style = MaterialTheme.typography.titleLarge)
        if (historical) {
            Text(
                stringResource(R.string.referral_historical_terms),
                color = accent,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        programme.version?.let {
            Text(
                stringResource(R.string.commercial_policy_version, it),
                color = warmGray,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        // The minimum paid amount is stored in minor units and turned into display money by
        // referralMoney before it goes into the terms text.
        Text(
            stringResource(
                R.string.referral_programme_terms,
                programme.promotionalRewardCredits,
                referralMoney(programme.minimumPaidMinor, programme.currency),
                programme.coolingSeconds,
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
        // When policyTermsKnown is true, claimWindowSeconds and maxReferralsPerReferrer must be
        // non-null, or the !! operators below throw NullPointerException.
        if (programme.policyTermsKnown) {
            Text(
                stringResource(
                    when (programme.eligiblePaymentType) {
                        "card" -> R.string.referral_card_credit_package_only
                        else -> R.string.referral_credit_package_only
                    },
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                stringResource(
                    R.string.referral_claim_window,
                    programme.claimWindowSeconds!!,
                    programme.maxReferralsPerReferrer!!,
                ),
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(stringResource(R.string.referral_credit_expiry_policy), style = MaterialTheme.typography.bodyMedium)
            Text(stringResource(R.string.referral_refund_policy), style = MaterialTheme.typography.bodyMedium)
        } else {
            Text(stringResource(R.string.referral_historical_terms_unknown), color = warmGray)
        }
        // The test-purchase status always shows, in the accent colour when test purchases are
        // allowed.
        Text(
            stringResource(
                if (programme.allowTestPurchases) R.string.referral_test_enabled
                else R.string.referral_test_disabled,
            ),
            color = when {
                programme.allowTestPurchases -> accent
                else -> warmGray
            },
        )
    }
}

/**
 * Returns the localised currency string for an amount in minor units, or "minor currency" as plain
 * text if formatting fails.
 */
private fun referralMoney(minor: Long, currency: String): String {
    return runCatching {
        // An unknown currency code makes getInstance throw, so the fallback text "1999 ABC"
        // appears for 1999 minor units of an invalid code "ABC".
        val resolved = Currency.getInstance(currency)
        // The formatter uses the device's default locale, and the currency set on it chooses the
        // symbol and the number of decimals shown.
        val format = NumberFormat.getCurrencyInstance()
        format.currency = resolved
        // Divides by ten to the fraction digits, so 1999 minor units with two digits gives 19.99,
        // while zero digits keeps 1999; the negative value of pseudo-currencies is raised to 0, so
        // the divisor becomes 1.
        format.format(minor / 10.0.pow(resolved.defaultFractionDigits.coerceAtLeast(0)))
    }.getOrDefault("$minor $currency")
}

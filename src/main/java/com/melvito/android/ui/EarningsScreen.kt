/*
 * Renders the member earnings screen from MemberViewModel state: it asks the model to load
 * earnings, then lays out one LazyColumn holding balance totals, extra balance cards, policy
 * terms, a payout flow and two history lists. Amounts arrive as minor-unit Longs and go through
 * money, and timestamps arrive as instant strings and go through earningTime. Until the state
 * holds an earnings snapshot, only the title and refresh button appear. A pending payout shows a
 * recovery button; otherwise, when payouts are open, an amount field asks the model for a quote,
 * and the quote card's approve button follows a one-second clock so it disables once the quote
 * expires. Each button is disabled while the state reports busy.
 */
package com.melvito.android.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.moneyMinorInput
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Currency
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Treats value as hundredths: BigDecimal.valueOf(value, 2) turns 123456 into 1234.56, which the
 * default-locale currency format prints with the given code's symbol, so every currency is scaled
 * by two decimals here. Currency.getInstance throws for a code it does not know, and nothing here
 * catches that.
 */
private fun money(value: Long, currency: String): String = NumberFormat.getCurrencyInstance().apply {
    this.currency = Currency.getInstance(currency)
}.format(BigDecimal.valueOf(value, 2))

/**
 * Parses an instant and shows it in the device's zone and locale; any string Instant.parse rejects
 * is returned unchanged, so the row still shows something.
 */
private fun earningTime(value: String): String =
    runCatching {
        DateTimeFormatter.ofPattern("d MMM yyyy, HH:mm z", Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value))
    }.getOrDefault(value)

/**
 * A payout status as the server names it, made readable: "processing" shows as "Processing".
 */
private fun payoutStatusLabel(status: String): String =
    status.replace('_', ' ').replaceFirstChar { it.titlecase(Locale.getDefault()) }

@Composable
fun EarningAvailabilityNotice(
    earningEnabled: Boolean,
    payoutEnabled: Boolean,
    message: String?,
) {
    // A server-supplied message always wins. Otherwise only the case of earning on and payouts off
    // gets the withdrawals-only text. Every other combination falls to the general text, including
    // both flags on with a non-USD currency, which is one reason the screen shows this notice.
    Text(
        message ?: stringResource(if (earningEnabled && !payoutEnabled) R.string.withdrawals_only_unavailable else R.string.withdrawals_unavailable),
        color = warmGray,
        style = MaterialTheme.typography.bodyLarge,
    )
}

@Composable
internal fun EarningsScreen(model: MemberViewModel) {
    val uiState by model.state.collectAsStateWithLifecycle()
    // The Unit key runs the load once when the screen enters composition; the refresh button calls
    // the same method again.
    LaunchedEffect(Unit) { model.loadEarnings() }
    val earnings = uiState.earnings
    // Raw field text, kept only in remember, so it survives recomposition but not activity
    // recreation; it is parsed again each time the payout item recomposes.
    var amount by remember { mutableStateOf("") }
    var now by remember { mutableLongStateOf(System.currentTimeMillis()) }
    val quote = uiState.payoutQuote

    // Clock for quote expiry: writing now every second recomposes readers such as the expired
    // check. Keying on the quote id restarts the loop whenever a different quote arrives. The loop
    // also runs while no quote exists, and it stops when the screen leaves composition.
    LaunchedEffect(quote?.quoteId) {
        while (true) {
            now = System.currentTimeMillis()
            delay(1_000)
        }
    }

    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(22.dp),
    ) {
        item {
            Text(
                stringResource(R.string.earnings),
                style = MaterialTheme.typography.headlineLarge,
            )
            OutlinedButton(onClick = model::loadEarnings, enabled = !uiState.busy) {
                Icon(PhosphorIcons.ArrowClockwise, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.refresh))
            }
        }
        // Returning from the builder here, while no snapshot exists, leaves only the title and
        // refresh button.
        val snapshot = earnings ?: return@LazyColumn
        val summary = snapshot.summary
        // test is nullable; only an explicit true shows the test banner, and null counts as live.
        if (summary.test == true) {
            item {
                Surface(
                    shape = RoundedCornerShape(16.dp),
                    color = accent.copy(alpha = .10f),
                    border = BorderStroke(1.dp, accent.copy(alpha = .28f)),
                ) {
                    Text(
                        stringResource(R.string.test_money_banner),
                        color = DeepBronze,
                        textAlign = TextAlign.Center,
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 18.dp, vertical = 14.dp),
                    )
                }
            }
        }
        // The four summary totals all print in the summary currency, one item each, in this fixed
        // order.
        listOf(
            R.string.pending_earnings to summary.pendingMinor,
            R.string.available_earnings to summary.availableMinor,
            R.string.payout_reserved to summary.reservedMinor,
            R.string.earning_recovery to summary.recoveryMinor,
        ).forEach { (label, value) ->
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        stringResource(label),
                        color = warmGray,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        money(value, summary.currency),
                        style = MaterialTheme.typography.headlineLarge,
                    )
                    HorizontalDivider()
                }
            }
        }
        // Balances held outside the summary's own currency and unit get their own card when any amount is nonzero.
        val expectedSourceUnit = "${if (summary.test == true) "TEST_" else ""}${summary.currency}_MINOR"
        // A balance passes if its currency or its unit differs, and is then dropped again if all
        // four amounts are zero. For example, a USD balance with unit TEST_USD_MINOR under a live
        // USD summary, holding 500 pending, gets a card.
        summary.balances.filter { balance ->
            balance.currency != summary.currency || balance.unit != expectedSourceUnit
        }.filter { balance ->
            listOf(
                balance.pendingMinor,
                balance.availableMinor,
                balance.reservedMinor,
                balance.recoveryMinor,
            ).any { it != 0L }
        }.forEach { balance ->
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The title uses the balance's own currency code and a test or live label
                    // picked by the TEST_ prefix of its unit, independent of summary.test.
                    Text(
                        stringResource(
                            R.string.separate_earning_balance,
                            balance.currency,
                            stringResource(
                                if (balance.unit.startsWith("TEST_")) {
                                    R.string.test_earnings
                                } else {
                                    R.string.live_earnings_source
                                },
                            ),
                        ),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // All four amounts use the balance's own currency, in the order pending,
                    // available, reserved, recovery.
                    Text(
                        stringResource(
                            R.string.legacy_currency_amounts,
                            money(balance.pendingMinor, balance.currency),
                            money(balance.availableMinor, balance.currency),
                            money(balance.reservedMinor, balance.currency),
                            money(balance.recoveryMinor, balance.currency),
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.no_currency_conversion),
                        color = warmGray,
                    )
                }
            }
        }
        // Shown when earning or payouts are switched off, or the balance is not in USD.
        if (!summary.earningEnabled || !summary.payoutEnabled || summary.currency != "USD") {
            item {
                EarningAvailabilityNotice(
                    earningEnabled = summary.earningEnabled,
                    payoutEnabled = summary.payoutEnabled,
                    message = summary.message,
                )
            }
        }
        summary.policy?.let { policy ->
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        stringResource(R.string.earnings_policy),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // The "allocated_capture" basis shows currency, commission and cooling
                    // seconds; any other basis shows the credits-to-money valuation instead.
                    // Commission comes in basis points: 250 becomes BigDecimal 250,
                    // movePointLeft(2) gives 2.50, printed as "2.50".
                    val policyTerms = if (policy.earningsBasis == "allocated_capture") {
                        stringResource(
                            R.string.own_earning_source_terms,
                            policy.currency,
                            policy.platformCommissionBps.toBigDecimal().movePointLeft(2).toPlainString(),
                            policy.coolingSeconds,
                        )
                    } else {
                        stringResource(
                            R.string.earning_valuation,
                            policy.valuationDenominatorCredits,
                            money(policy.valuationNumeratorMinor, policy.currency),
                            policy.platformCommissionBps.toBigDecimal().movePointLeft(2).toPlainString(),
                        )
                    }
                    Text(
                        policyTerms,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The minimum and fee print as money; cooling and delay go to the string as
                    // raw second counts.
                    Text(
                        stringResource(
                            R.string.payout_policy,
                            money(policy.minimumPayoutMinor, policy.currency),
                            money(policy.payoutFeeMinor, policy.currency),
                            policy.coolingSeconds,
                            policy.payoutDelaySeconds,
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        stringResource(R.string.earning_reversal_policy),
                        color = warmGray,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
        // A second item, also present only when a policy exists, so the reversal-fee and
        // eligibility lines sit in their own LazyColumn item after the terms.
        summary.policy?.let { policy ->
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        stringResource(
                            if (policy.refundFeeOnReversal) {
                                R.string.reversal_fee_refunded
                            } else {
                                R.string.reversal_fee_retained
                            },
                        ),
                        color = warmGray,
                    )
                    Text(
                        stringResource(
                            R.string.earning_eligibility_reference,
                            policy.eligibilityReference,
                        ),
                        color = warmGray,
                    )
                }
            }
        }

        // A pending payout takes precedence: the recovery button replaces both the amount field
        // and the quote card, even when payouts are otherwise open.
        if (snapshot.pending != null) {
            item {
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(stringResource(R.string.payout_recovery_body))
                    // Calls requestPayout with true, while approving a quote below calls it with
                    // its default argument.
                    Button(
                        onClick = { model.requestPayout(true) },
                        enabled = !uiState.busy,
                    ) {
                        Icon(PhosphorIcons.ArrowClockwise, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.recover_payout))
                    }
                }
            }
        } else if (
            summary.enabled &&
            summary.currency == "USD" &&
            summary.payoutEnabled &&
            snapshot.payoutsEnabled
        ) {
            // Reached only when the summary is enabled and in USD, and payouts are enabled on both
            // the summary and the snapshot; in any other case neither the form nor the quote card
            // appears.
            item {
                val amountMinor = moneyMinorInput(amount)
                // Without a policy the minimum is Long.MAX_VALUE, so every smaller amount fails
                // the check below and quoting stays disabled.
                val minimum = summary.policy?.minimumPayoutMinor ?: Long.MAX_VALUE
                // All conditions must hold: not busy, input parsed, within the available amount,
                // at least the minimum, and no recovery outstanding. With 5000 available and a
                // minimum of 1000, an input parsed to 2500 enables the button, 500 fails the
                // minimum and 6000 fails the available limit.
                val canQuote = !uiState.busy && amountMinor != null &&
                    amountMinor <= summary.availableMinor &&
                    amountMinor >= minimum &&
                    summary.recoveryMinor == 0L
                Column(
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    OutlinedTextField(
                        value = amount,
                        onValueChange = { amount = it.take(16) },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text(stringResource(R.string.payout_amount, summary.currency)) },
                        supportingText = { Text(stringResource(R.string.payout_amount_help)) },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                        singleLine = true,
                    )
                    OutlinedButton(
                        onClick = { amountMinor?.let { model.quotePayout(it) } },
                        enabled = canQuote,
                    ) {
                        Icon(PhosphorIcons.HandCoins, contentDescription = null)
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.request_payout))
                    }
                }
            }
            // The quote card follows the form while the state holds a quote, and its amounts use
            // the quote's own currency rather than the summary's.
            uiState.payoutQuote?.let { payout ->
                item {
                    // An expiry that fails to parse becomes 0, which is never later than now, so
                    // such a quote counts as expired at once.
                    val expiresAt = runCatching { Instant.parse(payout.expiresAt).toEpochMilli() }.getOrDefault(0L)
                    val expired = expiresAt <= now
                    Column(
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            stringResource(R.string.payout_quote_title),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            stringResource(
                                R.string.payout_quote_amounts,
                                money(payout.amountMinor, payout.currency),
                                money(payout.feeMinor, payout.currency),
                                money(payout.netMinor, payout.currency),
                            ),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(payout.destinationLabel, style = MaterialTheme.typography.bodyLarge)
                        Text(
                            stringResource(R.string.payout_review_after, earningTime(payout.reviewableAt)),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Text(stringResource(R.string.payout_pending_review), color = warmGray, style = MaterialTheme.typography.bodyMedium)
                        if (expired) Text(stringResource(R.string.payout_quote_expired), color = accent)
                        // Disabled once the quote expires or while busy; the label's test or live
                        // form follows summary.test.
                        Button(
                            onClick = { model.requestPayout() },
                            enabled = !expired && !uiState.busy,
                        ) {
                            Text(stringResource(if (summary.test == true) R.string.approve_test_payout else R.string.approve_payout))
                        }
                    }
                }
            }
        }

        item {
            Text(stringResource(R.string.payout_history), style = MaterialTheme.typography.titleMedium)
        }
        // The empty-history text sits above the items call, which then adds nothing for an empty
        // list.
        if (snapshot.payouts.isEmpty()) {
            item { Text(stringResource(R.string.payout_history_empty), color = warmGray) }
        }
        // Keys must be unique across the whole LazyColumn, so payout and earning ids get different
        // prefixes and an equal id in both lists does not clash.
        items(snapshot.payouts, key = { "payout-${it.id}" }) { payout ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // History rows show the net amount, after the fee, not the requested amount.
                Text(money(payout.netMinor, payout.currency), style = MaterialTheme.typography.titleMedium)
                Text(payoutStatusLabel(payout.status), color = accent)
                Text(stringResource(R.string.payout_destination, payout.destinationLabel))
                Text(stringResource(R.string.payout_requested_at, earningTime(payout.createdAt)), color = warmGray)
                payout.settledAt?.let { Text(stringResource(R.string.payout_settled_at, earningTime(it)), color = warmGray) }
                // A failure reason appears only when it is present and not blank.
                payout.reason?.takeIf { it.isNotBlank() }?.let {
                    Text(stringResource(R.string.payout_failure, it), color = warmGray)
                }
            }
        }

        item {
            Text(stringResource(R.string.earning_events), style = MaterialTheme.typography.titleMedium)
        }
        if (summary.items.isEmpty()) {
            item {
                Text(stringResource(R.string.earning_events_empty), color = warmGray)
            }
        }
        items(summary.items, key = { "earning-${it.id}" }) { item ->
            Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(
                    money(item.grossMinor, item.currency),
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(item.sourceKind, color = warmGray)
                // USD items pass commissionMinor to the string as a bare number rather than
                // through money, plus the item id. Other currencies get the conversion text, and
                // with no policy the commission falls back to 0, which prints as "0.00".
                val commissionSummary = if (item.currency == "USD") {
                    stringResource(
                        R.string.earning_commission_minor,
                        item.commissionMinor,
                        item.id,
                    )
                } else {
                    stringResource(
                        R.string.earning_event_conversion_full,
                        money(item.grossMinor, item.currency),
                        item.currency,
                        item.consumedCredits,
                        (summary.policy?.platformCommissionBps ?: 0).toBigDecimal().movePointLeft(2).toPlainString(),
                        item.id,
                    )
                }
                Text(commissionSummary)
                // availableAt goes through earningTime, so a value that does not parse shows as
                // its raw text.
                Text(earningTime(item.availableAt), color = warmGray)
            }
        }
    }
}

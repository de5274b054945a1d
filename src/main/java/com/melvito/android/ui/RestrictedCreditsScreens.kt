/*
 * Renders two Compose screens that turn restricted earnings into promotional credits, either by
 * reinvesting an amount under a policy or by claiming a bundle offer, both driven by one
 * RestrictedCreditsViewModel. Each screen reloads the model on every resume, then draws from its
 * state: an error, a pending operation to recover, the last result, the current catalogue and a
 * quote panel. A quote is asked for first, and the panel then needs explicit consent before the
 * model's convert or claim call runs. Each panel re-checks its quote once a second against expiry
 * and the latest policy or offer, so stale terms cannot be confirmed.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.melvito.android.R
import com.melvito.android.domain.BundleClaim
import com.melvito.android.domain.BundleQuote
import com.melvito.android.domain.moneyMinorInput
import com.melvito.android.domain.ReinvestmentPolicy
import com.melvito.android.domain.ReinvestmentQuote
import com.melvito.android.domain.ReinvestmentRecord
import com.melvito.android.domain.ReinvestmentValues
import com.melvito.android.domain.SelectedBundleOffer
import java.math.BigDecimal
import java.text.NumberFormat
import java.time.Instant
import java.util.Currency
import kotlinx.coroutines.delay

/**
 * Formats an amount held in minor units as currency text in the device's default locale, always
 * treating the value as hundredths: 1234 with "USD" gives 12.34 in that currency's format.
 */
internal fun restrictedMoney(minor: Long, currency: String): String {
    // Currency.getInstance needs an ISO 4217 code and throws IllegalArgumentException for any
    // other string.
    val formatter = NumberFormat.getCurrencyInstance().apply { this.currency = Currency.getInstance(currency) }
    return formatter.format(BigDecimal(minor).movePointLeft(2))
}

/**
 * Calls model.load() each time the screen's lifecycle reaches RESUMED, so returning to the screen
 * refreshes data; the effect restarts only if the model or lifecycle instance changes.
 */
@Composable
private fun RestrictedRefresh(model: RestrictedCreditsViewModel) {
    val lifecycleOwner = LocalLifecycleOwner.current
    LaunchedEffect(model, lifecycleOwner.lifecycle) { lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { model.load() } }
}

@Composable
fun ReinvestmentScreen(model: RestrictedCreditsViewModel, placements: () -> Unit) {
    RestrictedRefresh(model)
    // The state is collected only while the lifecycle is at least STARTED, so updates arriving in
    // the background are not drawn.
    val state by model.state.collectAsStateWithLifecycle()
    val ownerId = state.ownerId
    // Keyed on ownerId, so the typed amount is cleared when the state switches to another owner.
    var amount by remember(ownerId) { mutableStateOf("") }
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item {
            Text(stringResource(R.string.reinvestment), style = MaterialTheme.typography.headlineLarge)
            Text(stringResource(R.string.reinvestment_body), color = WarmGray)
            OutlinedButton({ model.load() }, enabled = !state.loading) { Text(stringResource(R.string.refresh)) }
        }
        // The error is a string resource id and is resolved here.
        state.error?.let { error -> item { Text(stringResource(error), color = Accent) } }
        if (state.conversionUnavailable) item { Text(stringResource(R.string.restricted_unavailable)) }
        // The last completed conversion is shown only while no conversion data is loaded, so it
        // does not repeat the live list.
        if (state.conversion == null) state.lastConversion?.let { last -> item {
            Text(stringResource(R.string.reinvestment_history), style = MaterialTheme.typography.titleLarge)
            Text(restrictedMoney(last.values.amountMinor, last.values.currency))
            ReinvestmentCreditBreakdown(last.values)
            Text(stringResource(R.string.reinvestment_no_cash_return), color = WarmGray)
        } }
        // While a conversion is pending, the amount form below is hidden and the quote panel is
        // locked, leaving recovery as the only action.
        if (state.conversionPending != null) item {
            Text(stringResource(R.string.reinvestment_recovery))
            Button({ model.recoverConversion() }, enabled = !state.busy) { Text(stringResource(R.string.recover_reinvestment)) }
        }
        state.conversion?.let { conversion ->
            item {
                // test is nullable here; a null value counts as live earnings.
                Text(stringResource(if (conversion.test == true) R.string.test_earnings else R.string.live_earnings_source), color = Accent)
                Text(stringResource(R.string.reinvestment_eligible, restrictedMoney(conversion.eligibleAvailableMinor, conversion.currency)), style = MaterialTheme.typography.titleLarge)
            }
            val policy = conversion.policy
            // The amount form needs the feature enabled and an active policy; any other case shows
            // the unavailable text instead.
            if (conversion.enabled && policy != null && policy.active) {
                if (state.conversionPending == null) item {
                    // moneyMinorInput gives null for input it cannot read, and null keeps the
                    // quote button disabled.
                    val minor = moneyMinorInput(amount)
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                        ReinvestmentPolicyTerms(policy)
                        // Input is cut to 16 characters.
                        OutlinedTextField(amount, { amount = it.take(16) }, Modifier.fillMaxWidth(), label = { Text(stringResource(R.string.reinvestment_amount, policy.currency)) }, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal), singleLine = true)
                        // The amount must lie within the policy's inclusive range and not exceed
                        // what is eligible: with a minimum of 500, a maximum of 10000 and 3000
                        // eligible, 4000 stays disabled while 3000 is allowed.
                        OutlinedButton({ minor?.let { model.quoteConversion(it, policy) } }, enabled = !state.busy && minor != null && minor >= policy.minimumMinor && minor <= policy.maximumMinor && minor <= conversion.eligibleAvailableMinor) { Text(stringResource(R.string.quote_reinvestment)) }
                    }
                }
            } else item { Text(stringResource(R.string.restricted_unavailable)) }
            // The panel gets the conversion's current policy, which may be null, so it can detect
            // a quote priced under older terms; the confirm lambda forwards the consent flag to
            // model.convert.
            state.conversionQuote?.let { quote -> item { ReinvestmentQuotePanel(quote, policy, conversion.enabled, state.busy, state.conversionPending != null, { model.convert(quote, it) }, model::dismissConversion) } }
            item {
                OutlinedButton(placements) { Text(stringResource(R.string.reinvestment_history)) }
                Text(stringResource(R.string.reinvestment_history), style = MaterialTheme.typography.titleLarge)
            }
            // Record ids are LazyColumn keys and must be unique within the list, since duplicate
            // keys throw.
            if (conversion.items.isEmpty()) item { Text(stringResource(R.string.restricted_empty)) }
            items(conversion.items, { it.id }) { record -> ReinvestmentRecordRow(record) }
        }
    }
}

/**
 * Shows the policy version, its rate as a money denominator and a credit numerator, and the
 * allowed range, all in the policy's currency.
 */
@Composable private fun ReinvestmentPolicyTerms(policy: ReinvestmentPolicy) {
    Text(
        stringResource(R.string.reinvestment_policy, policy.version, restrictedMoney(policy.denominatorMinor, policy.currency), policy.numeratorCredits),
        style = MaterialTheme.typography.bodyLarge,
    )
    Text(stringResource(R.string.reinvestment_range, restrictedMoney(policy.minimumMinor, policy.currency), restrictedMoney(policy.maximumMinor, policy.currency)), color = WarmGray)
}

/**
 * Shows the promotional credits, the credits applied to recovery and the credits actually
 * credited, in that order in the string resource.
 */
@Composable internal fun ReinvestmentCreditBreakdown(values: ReinvestmentValues) {
    Text(
        stringResource(R.string.reinvestment_credit_breakdown, values.promotionalCredits, values.recoveryAppliedCredits, values.creditedPromotionalCredits),
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * Review card for a reinvestment quote; confirm is called with the consent checkbox value, and
 * dismiss drops the quote.
 */
@Composable fun ReinvestmentQuotePanel(
    quote: ReinvestmentQuote,
    current: ReinvestmentPolicy?,
    enabled: Boolean,
    busy: Boolean,
    pending: Boolean,
    confirm: (Boolean) -> Unit,
    dismiss: () -> Unit,
) {
    // Consent is reset whenever the quote, the current policy or the enabled flag changes, so new
    // terms always need a fresh tick.
    var accepted by remember(quote, current, enabled) { mutableStateOf(false) }
    // Wall-clock time held as state so that changing it recomposes the validity check below; the
    // ticking effect restarts for each new quoteId and stops when the panel leaves composition.
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second so the quote expiry is re-evaluated.
    LaunchedEffect(quote.quoteId) { while (true) { clock = System.currentTimeMillis(); delay(1_000L) } }
    // The quote is valid only while its expiry is later than the clock, the feature is enabled,
    // and the current policy equals the quote's policy and is active. If expiresAt is 12:00:00Z
    // and the clock reads 12:00:01Z, the panel turns invalid within a second. expiresAt must be
    // ISO-8601 instant text, or Instant.parse throws.
    val valid = Instant.parse(quote.expiresAt).toEpochMilli() > clock && enabled && current == quote.values.policy && current?.active == true
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(stringResource(R.string.review_reinvestment), style = MaterialTheme.typography.titleLarge)
            if (quote.values.test) Text(stringResource(R.string.test_earnings), color = Accent)
            Text(stringResource(R.string.reinvestment_quote_amount, restrictedMoney(quote.values.amountMinor, quote.values.currency)), style = MaterialTheme.typography.bodyLarge)
            ReinvestmentPolicyTerms(quote.values.policy)
            ReinvestmentCreditBreakdown(quote.values)
            Text(stringResource(R.string.reinvestment_no_cash_return), color = WarmGray)
            Text(stringResource(R.string.reinvestment_reversal_terms), color = WarmGray)
            val consentLabel = stringResource(R.string.reinvestment_consent)
            // An invalid quote disables the checkbox but keeps its value; the complete button
            // still checks validity on its own.
            LabelledCheckbox(consentLabel, accepted, enabled = !busy && !pending && valid, onCheckedChange = { accepted = it })
            if (!valid) Text(stringResource(R.string.restricted_terms_changed), color = Accent)
            Button({ confirm(accepted) }, enabled = accepted && valid && !busy && !pending) { Text(stringResource(R.string.complete_reinvestment)) }
            TextButton(dismiss, enabled = !busy && !pending) { Text(stringResource(R.string.dismiss)) }
        }
    }
}

/**
 * Bundle counterpart of the reinvestment screen, using the same refresh, error and recovery
 * pattern on the bundle fields of the state.
 */
@Composable
fun BundleAwardsScreen(model: RestrictedCreditsViewModel, placements: () -> Unit) {
    RestrictedRefresh(model)
    val state by model.state.collectAsStateWithLifecycle()
    LazyColumn(contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
        item {
            Text(stringResource(R.string.bundle_awards), style = MaterialTheme.typography.headlineLarge)
            Text(stringResource(R.string.bundle_award_body), color = WarmGray)
            OutlinedButton({ model.load() }, enabled = !state.loading) { Text(stringResource(R.string.refresh)) }
        }
        state.error?.let { error -> item { Text(stringResource(error), color = Accent) } }
        if (state.bundlesUnavailable) item { Text(stringResource(R.string.restricted_unavailable)) }
        // The last claim is shown only while no catalogue is loaded.
        if (state.bundles == null) state.lastClaim?.let { last -> item {
            Text(last.offer.name, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.bundle_claimed_credits, last.promotionalCredits, last.offer.version))
            Text(stringResource(R.string.bundle_permanent), color = WarmGray)
        } }
        if (state.bundlePending != null) item {
            Text(stringResource(R.string.bundle_claim_recovery))
            Button({ model.recoverClaim() }, enabled = !state.busy) { Text(stringResource(R.string.recover_bundle_claim)) }
        }
        state.bundles?.let { catalogue ->
            item {
                Text(stringResource(R.string.bundle_available, catalogue.availableBundleCredits), style = MaterialTheme.typography.headlineMedium)
                Text(stringResource(R.string.bundle_permanent), color = WarmGray)
                OutlinedButton(placements) { Text(stringResource(R.string.bundle_history)) }
            }
            // The explanation appears when the catalogue is disabled or has no offers, so a
            // disabled catalogue with offers shows it while hiding the offer rows.
            if (!catalogue.enabled || catalogue.offers.isEmpty()) {
                item {
                    Text(stringResource(R.string.bundle_unavailable_explanation), color = WarmGray)
                }
            }
            // Offer rows are keyed by offer id, which must be unique in the list.
            if (catalogue.enabled) {
                items(catalogue.offers, key = { it.offer.id }) { offer ->
                    BundleOfferRow(offer, model, pending = state.bundlePending != null, busy = state.busy)
                }
            }
            state.bundleQuote?.let { quote -> item {
                // Finds the quoted offer in the current catalogue; if it has gone, selection is
                // null and the panel treats the quote as invalid.
                val selected = catalogue.offers.firstOrNull { it.offer.id == quote.offer.id }
                BundleQuotePanel(quote, selected, catalogue.enabled, state.busy, state.bundlePending != null, { model.claim(quote, it) }, model::dismissBundle)
            } }
            item { Text(stringResource(R.string.bundle_history), style = MaterialTheme.typography.titleLarge) }
            if (catalogue.claims.isEmpty()) item { Text(stringResource(R.string.restricted_empty)) }
            items(catalogue.claims, { it.id }) { claim -> BundleClaimRow(claim) }
        }
    }
}

@Composable fun BundleQuotePanel(
    quote: BundleQuote,
    selection: SelectedBundleOffer?,
    enabled: Boolean,
    busy: Boolean,
    pending: Boolean,
    confirm: (Boolean) -> Unit,
    dismiss: () -> Unit,
) {
    // Consent resets when the selected offer, the quote or the enabled flag changes.
    var accepted by remember(selection?.offer, quote, enabled) { mutableStateOf(false) }
    var clock by remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks once a second so the quote, offer and selection expiries are re-evaluated.
    LaunchedEffect(quote.quoteId) { while (true) { clock = System.currentTimeMillis(); delay(1_000L) } }
    // All three times, the quote expiry, the offer end and the selection expiry, must be later
    // than the clock, together with a claimable selection whose offer equals the quoted one. If
    // the quote runs to 12:05 but selection ends at 12:03, the panel turns invalid at 12:03.
    val valid = enabled && selection != null && selection.claimable && selection.offer == quote.offer &&
        listOf(quote.expiresAt, quote.offer.endsAt, selection.selectionExpiresAt).all { Instant.parse(it).toEpochMilli() > clock }
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(quote.offer.name, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.bundle_offer_credits, quote.offer.promotionalCredits))
            Text(stringResource(R.string.bundle_claim_terms), color = WarmGray)
            Text(stringResource(R.string.bundle_permanent), color = WarmGray)
            val consentLabel = stringResource(R.string.bundle_claim_consent)
            LabelledCheckbox(consentLabel, accepted, enabled = !busy && !pending && valid, onCheckedChange = { accepted = it })
            if (!valid) Text(stringResource(R.string.restricted_terms_changed), color = Accent)
            Button({ confirm(accepted) }, enabled = accepted && valid && !busy && !pending) { Text(stringResource(R.string.complete_bundle_claim)) }
            TextButton(dismiss, enabled = !busy && !pending) { Text(stringResource(R.string.dismiss)) }
        }
    }
}

/**
 * One offer of the catalogue: its credits and the time left to choose it. Choosing asks for a
 * quote, which opens the claim panel; an offer that cannot be claimed is shown without the button.
 */
@Composable
private fun BundleOfferRow(offer: SelectedBundleOffer, model: RestrictedCreditsViewModel, pending: Boolean, busy: Boolean) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(offer.offer.name, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.bundle_offer_credits, offer.offer.promotionalCredits))
            // The selection expiry is shown as its raw string, not formatted.
            Text("${stringResource(R.string.bundle_selection_until)} ${offer.selectionExpiresAt}", color = WarmGray)
            // Only claimable offers get the button, which asks the model for a quote and does not
            // claim.
            if (offer.claimable) OutlinedButton({ model.quoteBundle(offer.offer) }, enabled = !busy && !pending) { Text(stringResource(R.string.review_bundle_claim)) }
        }
    }
}

/**
 * One completed conversion: the amount, its status and the credits it gave.
 */
@Composable
private fun ReinvestmentRecordRow(record: ReinvestmentRecord) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(restrictedMoney(record.values.amountMinor, record.values.currency), style = MaterialTheme.typography.titleLarge)
            // Only the two reversal statuses get their own label; any other status string,
            // including unknown ones, is shown as converted.
            Text(stringResource(when (record.status) {
                "reversed" -> R.string.reinvestment_reversed
                "partially_reversed" -> R.string.reinvestment_partially_reversed
                else -> R.string.reinvestment_converted
            }), color = Accent)
            ReinvestmentCreditBreakdown(record.values)
            // The creation time is shown as its raw string.
            Text(record.createdAt, color = WarmGray)
        }
    }
}

/**
 * One claimed bundle: the offer and the credits it gave.
 */
@Composable
private fun BundleClaimRow(claim: BundleClaim) {
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(claim.offer.name, style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.bundle_claimed_credits, claim.promotionalCredits, claim.offer.version))
            Text(claim.createdAt, color = WarmGray)
        }
    }
}

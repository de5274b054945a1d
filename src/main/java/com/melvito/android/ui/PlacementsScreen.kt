/*
 * Renders the member's paid-placement screen in Jetpack Compose from the view model's state, and
 * turns each button press into a view model call. PlacementsScreen loads placements and the wallet
 * when it is first shown. It then lists, in order, a pending-recovery card, the current placement,
 * the active catalogue products, any open quote and the history. An online spotlight purchase or
 * resume goes through a consent dialog before the model is called. PlacementQuotePanel enables
 * approval only while the quote is unexpired, affordable and consented to. The smaller helpers map
 * server strings for kind, bucket and status to string resources and format ISO-8601 instants for
 * display.
 */
package com.melvito.android.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.domain.MemberPlacement
import com.melvito.android.domain.PlacementProduct
import com.melvito.android.domain.PlacementQuote
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Returns a resource id, not text, so callers wrap it in stringResource. Any kind other than the
 * three matched strings, including an unknown one, falls back to the category label.
 */
fun placementKindLabel(kind: String) =
    when (kind) {
        "featured" -> R.string.placement_featured
        "online_spotlight" -> R.string.placement_online
        "boost" -> R.string.placement_boost
        else -> R.string.placement_category
    }

@Composable
internal fun placementBucket(bucket: String): String = stringResource(
    when (bucket) {
        "promotional" -> R.string.placement_promotional_bucket
        "bundle_promotional" -> R.string.placement_bundle_bucket
        "reinvestment_promotional" -> R.string.placement_reinvestment_bucket
        else -> R.string.placement_spending_bucket
    },
)

/**
 * Parses the value as an ISO-8601 instant and formats it in the device's time zone and default
 * locale, then appends the zone id so the reader knows which zone is meant. If parsing fails, the
 * raw string is returned unchanged, so a malformed timestamp from the server is still shown rather
 * than throwing.
 */
private fun placementDate(value: String): String {
    return runCatching {
        DateTimeFormatter.ofPattern("d MMM yyyy · HH:mm", Locale.getDefault())
            .withZone(ZoneId.systemDefault())
            .format(Instant.parse(value)) + " · " + ZoneId.systemDefault().id
    }.getOrDefault(value)
}

@Composable
fun PlacementsScreen(model: MemberViewModel) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so the
    // screen stops reading state when it is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // Keyed on Unit, so both loads run once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.loadPlacements(); model.loadWallet() }
    // A non-null onlineProduct opens the consent dialog for a new spotlight quote. resumeOnline
    // opens the same dialog for an existing placement. The dialog at the end of this function
    // reads both flags.
    var onlineProduct by remember { mutableStateOf<PlacementProduct?>(null) }
    var resumeOnline by remember { mutableStateOf(false) }
    // Holds the placement awaiting cancel confirmation; a non-null value opens the cancel dialog.
    var cancel by remember { mutableStateOf<MemberPlacement?>(null) }
    val placements = state.placements
    LazyColumn(
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                Text(
                    stringResource(R.string.member_placements),
                    style = MaterialTheme.typography.headlineLarge,
                )
                Text(
                    stringResource(R.string.placement_disclosure),
                    color = warmGray,
                    style = MaterialTheme.typography.bodyLarge,
                )
                // Disabled while state.busy is true, like the other action buttons here, so only
                // one request is started from the screen at a time.
                OutlinedButton(onClick = { model.loadPlacements() }, enabled = !state.busy) {
                    Text(stringResource(R.string.call_refresh))
                }
            }
        }
        // When placements have not loaded, only the header and an optional unavailable notice are
        // shown. return@LazyColumn leaves only the list builder lambda, so the dialog code after
        // the LazyColumn still runs.
        if (placements == null) {
            if (state.placementsUnavailable) {
                item {
                    Text(
                        stringResource(R.string.placements_unavailable),
                        color = warmGray,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
            }
            return@LazyColumn
        }
        // The recovery card appears only while a pending placement exists. While one exists, the
        // cancel, quote, approve and quote-dismiss buttons elsewhere stay disabled.
        placements.pending?.let { pending ->
            item {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            stringResource(R.string.placement_recovery_title),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(
                            stringResource(R.string.placement_recovery_body),
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        Text(pending.product.name, color = warmGray)
                        // Retry passes no arguments; the view model works out which pending
                        // placement to retry.
                        Button(onClick = model::retryPendingPlacement, enabled = !state.busy) {
                            Text(stringResource(R.string.placement_retry))
                        }
                    }
                }
            }
        }
        placements.catalogue.current?.let { current ->
            item {
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        Text(
                            stringResource(R.string.placement_current),
                            style = MaterialTheme.typography.titleLarge,
                        )
                        PlacementRecord(current)
                        // Only an online spotlight gets presence controls. With consent already
                        // given, a foreground notice is shown. Without it, the resume button sets
                        // resumeOnline, which opens the consent dialog in resume mode.
                        if (current.product.kind == "online_spotlight") {
                            Text(
                                stringResource(R.string.placement_online_disclosure),
                                color = warmGray,
                            )
                            if (state.placementOnlineConsent) {
                                Text(
                                    stringResource(R.string.placement_online_foreground),
                                    color = accent,
                                )
                            } else {
                                OutlinedButton(
                                    onClick = { resumeOnline = true },
                                    enabled = !state.busy,
                                ) {
                                    Text(stringResource(R.string.placement_online_resume))
                                }
                            }
                            // The lease expiry line is shown whenever the state carries one,
                            // whether or not consent is currently given.
                            state.placementOnlineLeaseExpiresAt?.let {
                                Text(
                                    stringResource(
                                        R.string.placement_lease_until,
                                        placementDate(it),
                                    ),
                                    color = warmGray,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                        // Only opens the confirmation dialog; the model is called from that
                        // dialog's confirm button.
                        OutlinedButton(
                            onClick = { cancel = current },
                            enabled = !state.busy && placements.pending == null,
                        ) { Text(stringResource(R.string.placement_cancel)) }
                    }
                }
            }
        }
        // Shows the server's message, or the generic unavailable text, when the catalogue is
        // disabled or has no active products. If the catalogue is enabled but every item is
        // inactive, this notice and the choices heading both appear, with no product cards under
        // them.
        if (!placements.catalogue.enabled || placements.catalogue.items.none { it.active }) {
            item {
                Text(
                    placements.catalogue.message
                        ?: stringResource(R.string.placements_unavailable),
                    color = warmGray,
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        if (placements.catalogue.enabled) {
            item {
                Text(
                    stringResource(R.string.placement_choices),
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
            // Buying a new product while one is current shows the forfeit warning first.
            if (placements.catalogue.current != null) {
                item {
                    Text(
                        stringResource(R.string.placement_change_forfeit),
                        color = warmGray,
                    )
                }
            }
            // Keys are prefixed "product-" and history keys "history-", because LazyColumn needs
            // keys that are unique across the whole list and the two lists could share ids.
            val products = placements.catalogue.items.filter { it.active }
            items(products, key = { "product-${it.id}" }) { product ->
                val availableCredits = (state.wallet?.spendingCredits ?: 0L) +
                    (state.wallet?.promotionalCredits ?: 0L)
                // Products from the "spending" bucket skip the credit check. Others need the
                // wallet's spending and promotional credits together to cover the cost, e.g. 7
                // spending + 3 promotional = 10 covers a cost of 10.
                val eligible = product.fundingBucket == "spending" ||
                    availableCredits >= product.credits
                OutlinedCard(Modifier.fillMaxWidth()) {
                    Column(
                        Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(product.name, style = MaterialTheme.typography.titleLarge)
                        // Joins the paid-placement label and the kind label with a middle dot,
                        // e.g. "Paid placement · Boost" for kind "boost".
                        Text(stringResource(R.string.paid_placement) + " · " + stringResource(placementKindLabel(product.kind)), color = accent)
                        // credits and durationSeconds are passed to the resource as raw numbers;
                        // no unit conversion happens here.
                        Text(
                            stringResource(
                                R.string.placement_product_terms,
                                product.credits,
                                placementBucket(product.fundingBucket),
                                product.durationSeconds,
                            ),
                        )
                        // Only the "spending" bucket gets the refund disclosure. Every other
                        // bucket, including unknown ones, gets the loan-recovery text.
                        Text(
                            if (product.fundingBucket == "spending") {
                                stringResource(R.string.placement_spending_refund_disclosure)
                            } else {
                                stringResource(R.string.placement_loan_recovery_disclosure)
                            },
                            color = warmGray,
                        )
                        // Shown whenever a reinvestment currency is present, whatever the bucket.
                        // A null reinvestmentTest counts as live earnings, because only an
                        // explicit true selects the test label.
                        product.reinvestmentCurrency?.let { _ ->
                            Text(
                                stringResource(
                                    R.string.placement_reinvestment_source,
                                    product.reinvestmentCurrency,
                                    stringResource(
                                        if (product.reinvestmentTest == true) R.string.test_earnings else R.string.live_earnings_source,
                                    ),
                                ),
                                color = warmGray,
                            )
                        }
                        // This is the same restricted-return notice that PlacementSourceTerms
                        // shows for these two buckets on quotes and records.
                        if (product.fundingBucket == "reinvestment_promotional" ||
                            product.fundingBucket == "bundle_promotional"
                        ) {
                            Text(
                                stringResource(R.string.placement_restricted_return),
                                color = warmGray,
                            )
                        }
                        // Only an online spotlight has a presence lease, the grace time before it
                        // lapses.
                        product.onlineLeaseSeconds?.let {
                            // The maximum charge line pairs the full product credits with the
                            // lease seconds taken from onlineLeaseSeconds.
                            Text(
                                stringResource(
                                    R.string.placement_max_charge,
                                    product.credits,
                                    it,
                                ),
                                style = MaterialTheme.typography.bodySmall,
                                color = warmGray,
                            )
                        }
                        // Explains why the quote button below is disabled when the wallet check
                        // above fails.
                        if (!eligible) {
                            Text(
                                stringResource(R.string.call_insufficient_credits),
                                color = accent,
                            )
                        }
                        // An online spotlight is not quoted directly. It only sets onlineProduct,
                        // so the consent dialog must be confirmed before quotePlacement runs with
                        // consent. Other kinds are quoted at once. The button is also off while a
                        // pending placement exists.
                        Button(
                            onClick = {
                                if (product.kind == "online_spotlight") {
                                    onlineProduct = product
                                } else {
                                    model.quotePlacement(product)
                                }
                            },
                            enabled = !state.busy && eligible && placements.pending == null,
                        ) { Text(stringResource(R.string.placement_quote, product.credits)) }
                    }
                }
            }
        }
        // The quote panel follows the catalogue. Passing whether a placement is pending lets the
        // panel block both approval and dismissal until that placement is resolved.
        state.placementQuote?.let { quote ->
            item {
                PlacementQuotePanel(
                    quote,
                    state.busy,
                    placements.pending != null,
                    model::activatePlacement,
                    model::dismissPlacementQuote,
                )
            }
        }
        item {
            Text(
                stringResource(R.string.placement_history),
                style = MaterialTheme.typography.headlineSmall,
            )
        }
        // items() with an empty history adds nothing, so this line is the only history content in
        // that case.
        if (placements.history.isEmpty()) {
            item { Text(stringResource(R.string.placement_empty), color = warmGray) }
        }
        items(placements.history, key = { "history-${it.id}" }) { record ->
            OutlinedCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    PlacementRecord(record)
                }
            }
        }
    }
    // One dialog serves both the new-purchase path (onlineProduct set) and the resume path
    // (resumeOnline set). Dismissing it or pressing cancel clears both flags.
    if (onlineProduct != null || resumeOnline) {
        AlertDialog(
            onDismissRequest = {
                onlineProduct = null
                resumeOnline = false
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        val product = onlineProduct
                        onlineProduct = null
                        resumeOnline = false
                        if (product != null) {
                            // The product is read into a local before both flags are cleared, so
                            // the choice is not lost by the reset. If both flags were set, the
                            // product path wins and a consented quote is requested; otherwise
                            // presence consent is given for the current placement.
                            model.quotePlacement(product, onlineConsent = true)
                        } else {
                            model.consentToPlacementPresence()
                        }
                    },
                ) { Text(stringResource(R.string.placement_online_enable)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    onlineProduct = null
                    resumeOnline = false
                }) { Text(stringResource(R.string.call_cancel)) }
            },
            title = {
                Text(stringResource(R.string.placement_online_title))
            },
            text = {
                Text(stringResource(R.string.placement_online_disclosure))
            },
        )
    }
    // The confirm button clears cancel before calling cancelPlacement, so the dialog closes at
    // once. The button is also disabled while busy, so a second request cannot be started from it.
    cancel?.let { record ->
        AlertDialog(
            onDismissRequest = { cancel = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        cancel = null
                        model.cancelPlacement(record)
                    },
                    enabled = !state.busy,
                ) { Text(stringResource(R.string.placement_cancel)) }
            },
            dismissButton = {
                TextButton(onClick = { cancel = null }) {
                    Text(stringResource(R.string.call_cancel))
                }
            },
            title = { Text(stringResource(R.string.placement_cancel_title)) },
            text = {
                Text(
                    stringResource(
                        R.string.placement_cancel_disclosure,
                        placementBucket(record.product.fundingBucket),
                    ),
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                )
            },
        )
    }
}

/**
 * Approval calls activate with the online consent flag; dismissal calls dismiss. The busy and
 * pending parameters gate both buttons.
 */
@Composable
fun PlacementQuotePanel(
    quote: PlacementQuote, busy: Boolean, pending: Boolean,
    activate: (Boolean) -> Unit, dismiss: () -> Unit,
) {
    // Remembered per quoteId, so a new quote resets both consent checkboxes and the clock, and
    // consent given for one quote never carries over to the next.
    var paidAccepted by remember(quote.quoteId) { mutableStateOf(false) }
    var onlineAccepted by remember(quote.quoteId) { mutableStateOf(false) }
    var now by remember(quote.quoteId) { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks every second so the quote's expiry is re-checked while it is shown.
    LaunchedEffect(quote.quoteId) {
        // The loop ends only when the effect leaves composition or quoteId changes; either one
        // cancels the coroutine at delay.
        while (true) {
            now = System.currentTimeMillis()
            delay(1000)
        }
    }
    // Expiry is checked against `now`, which the loop above refreshes each second, so approval
    // turns off once the quote lapses even if nothing else recomposes. An `expiresAt` that fails
    // to parse counts as expired, never as valid.
    val valid = runCatching { Instant.parse(quote.expiresAt).toEpochMilli() > now }
        .getOrDefault(false)
    OutlinedCard(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The panel shows the quote title above the product name, then the source terms and
            // the cost terms.
            Text(stringResource(R.string.placement_quote_title), style = MaterialTheme.typography.titleLarge)
            Text(quote.product.name, style = MaterialTheme.typography.titleLarge)
            PlacementSourceTerms(quote.product)
            // Terms show the quoted cost, bucket, available credits, duration and product version
            // as captured in the quote, not as the catalogue currently lists them.
            Text(
                stringResource(
                    R.string.placement_quote_terms,
                    quote.costCredits,
                    placementBucket(quote.product.fundingBucket),
                    quote.availableCredits,
                    quote.product.durationSeconds,
                    quote.product.version,
                ),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                stringResource(
                    R.string.placement_refund_disclosure,
                    placementBucket(quote.product.fundingBucket),
                ),
                color = warmGray,
            )
            // The captured category line appears only when the quote carries a category.
            quote.category?.let {
                Text(
                    stringResource(R.string.placement_captured_category, it.value),
                    color = warmGray,
                )
            }
            // The expiry time is formatted with placementDate, so an unparsable value is shown raw
            // while `valid` above treats it as expired.
            Text(
                stringResource(R.string.placement_quote_until, placementDate(quote.expiresAt)),
                color = warmGray,
                style = MaterialTheme.typography.bodySmall,
            )
            // Checkboxes are disabled while busy, so consent cannot change during a request.
            LabelledCheckbox(
                stringResource(R.string.placement_paid_consent),
                paidAccepted,
                !busy,
            ) { paidAccepted = it }
            // Only a spotlight quote shows the online checkbox. For any other kind, onlineAccepted
            // stays false and activate receives false.
            if (quote.product.kind == "online_spotlight") {
                LabelledCheckbox(
                    stringResource(R.string.placement_online_disclosure),
                    onlineAccepted,
                    !busy,
                ) { onlineAccepted = it }
            }
            if (!valid) {
                Text(stringResource(R.string.placement_quote_expired), color = accent)
            }
            // This uses the credits captured in the quote, not the wallet totals the
            // catalogue cards use.
            val insufficient = quote.availableCredits < quote.costCredits
            if (insufficient) {
                Text(stringResource(R.string.call_insufficient_credits), color = accent)
            }
            // All conditions must hold. For example, a non-spotlight quote costing 10 with 12
            // available, unexpired, with the paid box ticked and nothing busy or pending, is
            // enabled. A spotlight quote also needs the online box ticked.
            Button(
                onClick = { activate(onlineAccepted) },
                enabled = !busy && !pending && valid && !insufficient && paidAccepted &&
                    (quote.product.kind != "online_spotlight" || onlineAccepted),
            ) { Text(stringResource(R.string.approve_placement, quote.costCredits)) }
            // Dismissing is blocked while busy or pending, so the quote stays visible until that
            // work settles.
            TextButton(onClick = dismiss, enabled = !busy && !pending) {
                Text(stringResource(R.string.call_cancel))
            }
        }
    }
}

/**
 * Emits its Texts with no container of its own, so the caller's Column spaces them. Any status
 * other than active, expired or cancelled is shown as revoked.
 */
@Composable
internal fun PlacementRecord(record: MemberPlacement) {
    Text(record.product.name, style = MaterialTheme.typography.titleLarge)
    Text(stringResource(R.string.paid_placement) + " · " + stringResource(placementKindLabel(record.product.kind)), color = accent, style = MaterialTheme.typography.labelLarge)
    Text(
        stringResource(
            when (record.status) {
                "active" -> R.string.placement_status_active
                "expired" -> R.string.placement_status_expired
                "cancelled" -> R.string.placement_status_cancelled
                else -> R.string.placement_status_revoked
            },
        ),
    )
    // Uses the record's costCredits, the amount actually charged, rather than the product's list
    // credits shown on catalogue cards.
    Text(
        stringResource(
            R.string.placement_product_terms,
            record.costCredits,
            placementBucket(record.product.fundingBucket),
            record.product.durationSeconds,
        ),
    )
    PlacementSourceTerms(record.product)
    // Both ends of the window go through placementDate, so a malformed timestamp is shown as its
    // raw string.
    Text(
        stringResource(
            R.string.placement_window,
            placementDate(record.startsAt),
            placementDate(record.expiresAt),
        ),
        color = warmGray,
    )
    // The end time is shown only when the placement ended, and it may differ from expiresAt.
    record.endedAt?.let {
        Text(
            stringResource(R.string.placement_ended_at, placementDate(it)),
            color = warmGray,
        )
    }
    // Any status other than "active" shows a receipt of refunded, credited and recovery-applied
    // credits for the product's bucket.
    if (record.status != "active") {
        Text(
            stringResource(
                R.string.placement_refund_receipt,
                record.refundedCredits,
                record.creditedCredits,
                record.recoveryAppliedCredits,
                placementBucket(record.product.fundingBucket),
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * Shared by the quote panel and the history records. The source line appears only for the
 * reinvestment bucket, with a null currency passed through orEmpty. The restricted-return notice
 * appears for the reinvestment and bundle buckets, and nothing is shown for other buckets.
 */
@Composable
internal fun PlacementSourceTerms(product: PlacementProduct) {
    if (product.fundingBucket == "reinvestment_promotional") {
        Text(
            stringResource(
                R.string.placement_reinvestment_source,
                product.reinvestmentCurrency.orEmpty(),
                stringResource(if (product.reinvestmentTest == true) R.string.test_earnings else R.string.live_earnings_source),
            ),
            color = warmGray,
        )
    }
    if (
        product.fundingBucket == "reinvestment_promotional" ||
        product.fundingBucket == "bundle_promotional"
    ) {
        Text(
            stringResource(R.string.placement_restricted_return),
            color = warmGray,
        )
    }
}

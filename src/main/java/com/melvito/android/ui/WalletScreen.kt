/*
 * Shows the wallet, the service catalogue and the Google Play store in one lazy list. On entry it
 * asks the model for wallet and commerce data and asks billing to refresh, then renders whatever
 * the passed state and the billing state hold. Every list of records goes through walletSection,
 * which adds an optional title, an optional empty line and keyed rows. price turns minor units
 * into a two-decimal amount.
 */
package com.melvito.android.ui

import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.melvito.android.R
import com.melvito.android.TtmApplication
import com.melvito.android.domain.Wallet

/** The wallet's ways out, in the order shown. */
private val walletLinks = listOf(
    "earnings" to R.string.earnings,
    "reinvestment" to R.string.reinvestment,
    "bundles" to R.string.bundle_awards,
    "placements" to R.string.manage_placements,
    "gifts" to R.string.gifts,
    "referrals" to R.string.referrals,
    "subscriptions" to R.string.memberships,
)

/**
 * Balance, the catalogue, memberships, purchases and boosts, then the Google Play offers with buy
 * and restore. The store is refreshed on entry; while it is disabled it shows its message only.
 */
@Composable
fun WalletScreen(state: UiState, model: MemberViewModel, navigate: (String) -> Unit) {
    // Billing comes from the application container, so its state outlives this screen; the cast
    // assumes a TtmApplication.
    val billing = (LocalContext.current.applicationContext as TtmApplication).container.billing
    val store by billing.state.collectAsStateWithLifecycle()
    val activity = LocalActivity.current
    // Runs once each time the screen enters composition, calling the wallet load before the
    // commerce load.
    LaunchedEffect(Unit) {
        loadWalletAction(model)
        loadCommerceAction(model)
    }
    // Keyed on billing, so it refreshes on entry and again only if the container hands out a
    // different billing object.
    LaunchedEffect(billing) { billing.refresh() }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        item {
            Text(stringResource(R.string.wallet), style = MaterialTheme.typography.headlineMedium)
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                walletLinks.forEach { (route, label) -> TextButton({ navigate(route) }) { Text(stringResource(label)) } }
            }
        }
        state.wallet?.let { wallet -> item { Balance(wallet) } }
        // With commerce still null, all four catalogue sections are left out, titles and empty
        // lines included; the store part below shows regardless.
        state.commerce?.let { commerce ->
            if (commerce.sandbox) item { Text(stringResource(R.string.sandbox_catalogue), color = accent) }
            if (!commerce.enabled) item { Text(stringResource(R.string.read_only_commerce), color = warmGray) }
            walletSection("product", null, R.string.no_products, commerce.products, { it.id }) {
                // The eligibility reason appears as a note only when the product is not eligible;
                // price turns 1999 and EUR into 19.99 EUR.
                WalletRow(it.name, "${it.kind} · ${price(it.priceMinor, it.currency)}", "${stringResource(R.string.spending_credits)} ${it.spendingCredits} · ${stringResource(R.string.promotional_credits)} ${it.promotionalCredits}", if (it.eligible) null else it.eligibilityReason)
            }
            walletSection("entitlement", R.string.your_entitlements, R.string.no_entitlements, commerce.entitlements, { it.id }) {
                WalletRow(it.capability, stringResource(if (it.active) R.string.active else R.string.inactive), "${stringResource(R.string.starts_at)} ${it.startsAt} · ${stringResource(R.string.ends_at)} ${it.expiresAt}")
            }
            walletSection("purchase", R.string.purchases, R.string.no_purchases, commerce.purchases, { it.id }) {
                WalletRow(it.productName, "${it.status} · ${price(it.priceMinor, it.currency)}", it.createdAt)
            }
            walletSection("boost", R.string.boosts, R.string.no_boosts, commerce.boosts, { it.id }) {
                // A paid placement appends its label to the status, and the dates show as
                // received.
                WalletRow(it.label, if (it.paidPlacement) "${it.status} · ${stringResource(R.string.paid_placement)}" else it.status, "${it.startsAt} – ${it.expiresAt}")
            }
        }
        item {
            SectionTitle(stringResource(R.string.google_play_purchases))
            // The store message shows whenever there is one, but the terms only while the store is
            // enabled.
            store.message?.let { Text(it, color = warmGray) }
            if (store.enabled) Text(stringResource(R.string.store_terms), color = warmGray, style = MaterialTheme.typography.bodyMedium)
        }
        // Offers pass no title and no empty text, so an empty offer list adds nothing.
        walletSection("offer", null, null, store.products, { it.id }) { offer ->
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(offer.name, style = MaterialTheme.typography.titleLarge)
                    Text(offer.description)
                    Text(offer.price, color = warmGray)
                    // billing.purchase takes the hosting activity, so the button stays disabled
                    // without one, while the store is disabled, or while it is working.
                    Button({ activity?.let { billing.purchase(it, offer.id) } }, enabled = store.enabled && !store.working && activity != null) {
                        Text(stringResource(if (offer.subscription) R.string.subscribe_google_play else R.string.buy_google_play))
                    }
                }
            }
        }
        // Restore is blocked on the same store flags as buying, but does not need the activity.
        item { OutlinedButton({ billing.restore() }, enabled = store.enabled && !store.working) { Text(stringResource(R.string.restore_purchases)) } }
        // Verification rows have no single id. The key uses the purchase id, else the creation
        // time, else the message, e.g. verification-p7.
        walletSection("verification", null, null, store.entitlements, { it.purchaseId ?: it.createdAt ?: it.message }) {
            WalletRow(it.productId.orEmpty(), it.status, it.message)
        }
    }
}

/**
 * Credits show as plain numbers and earnings with the wallet currency, unformatted; only the
 * legacy cash balances go through price.
 */
@Composable
private fun Balance(wallet: Wallet) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (wallet.sandbox) Text(stringResource(R.string.sandbox_wallet), color = accent)
        Text("${stringResource(R.string.spending_credits)}: ${wallet.spendingCredits}", style = MaterialTheme.typography.titleLarge)
        Text("${stringResource(R.string.promotional_credits)}: ${wallet.promotionalCredits}")
        Text("${stringResource(R.string.pending_earnings)}: ${wallet.pendingEarnings} ${wallet.currency}")
        Text("${stringResource(R.string.available_earnings)}: ${wallet.availableEarnings} ${wallet.currency}")
        // Reserved payouts and recovery credits only appear when above zero, so a value of 0 hides
        // the line.
        if (wallet.payoutReserved > 0) Text("${stringResource(R.string.payments_pending)}: ${wallet.payoutReserved} ${wallet.currency}")
        if (wallet.recoveryCredits > 0) Text("${stringResource(R.string.credit_recovery)}: ${wallet.recoveryCredits}")
        wallet.cashBalances.forEach {
            // Each legacy balance fills one format string with its four amounts, e.g. a pending
            // 250 becomes 2.50 in its currency.
            Text(
                "${stringResource(R.string.legacy_currency_balance)} (${it.currency}): " + stringResource(
                    R.string.legacy_currency_amounts,
                    price(it.pendingMinor, it.currency), price(it.availableMinor, it.currency),
                    price(it.reservedMinor, it.currency), price(it.recoveryMinor, it.currency),
                ),
                color = warmGray,
            )
        }
        // An empty label list shows the placeholder; otherwise each label is one line in list
        // order.
        if (wallet.transactionLabels.isEmpty()) Text(stringResource(R.string.no_transactions), color = warmGray)
        wallet.transactionLabels.forEach { Text(it) }
    }
}

@Composable
private fun WalletRow(title: String, status: String, detail: String, note: String? = null) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(status)
            Text(detail, color = warmGray, style = MaterialTheme.typography.bodySmall)
            note?.let { Text(it, color = accent, style = MaterialTheme.typography.bodySmall) }
        }
    }
}

/**
 * A titled run of rows keyed by id through the wallet's key and content-type adapters; the empty
 * line shows when there are none. Keys carry the section, so equal ids in two sections don't clash.
 */
@Suppress("UNCHECKED_CAST")
private fun <T> LazyListScope.walletSection(name: String, title: Int?, empty: Int?, values: List<T>, id: (T) -> String, row: @Composable (T) -> Unit) {
    title?.let { item { SectionTitle(stringResource(it)) } }
    // The empty line needs both an empty list and an empty text.
    if (values.isEmpty()) empty?.let { item { Text(stringResource(it), color = warmGray) } }
    // Rows are copied into an untyped list for the key and content-type adapters. The key lambda
    // casts each row back to T, which the suppression covers, and prefixes the section name, e.g.
    // product-p1.
    val rows = values.toMutableList<Any?>()
    val key = WalletItemKey({ "$name-${id(it as T)}" }, rows)
    // Items are created by index, and the key adapter's result is asserted non-null. Each row
    // reads values at the same index, which holds the same element as rows because the copy keeps
    // order.
    items(rows.size, { key(it)!! }, WalletItemContentType(WalletItemNullContentType, rows)) { row(values[it]) }
}

/** Minor units as a decimal amount with its currency code. */
private fun price(minor: Long, currency: String): String = "%.2f %s".format(minor / 100.0, currency)

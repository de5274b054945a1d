/*
 * Holds one immutable snapshot of the restricted-credits screen, with conversion and bundle data
 * kept in parallel fields for summaries, quotes, pending credits, unavailability and the last
 * finished action. Every field defaults to null or false, so the no-argument constructor gives the
 * empty starting state, and copy() can derive each new state from the last.
 */
package com.melvito.android.ui

import com.melvito.android.domain.BundleCatalogue
import com.melvito.android.domain.BundleClaim
import com.melvito.android.domain.BundleQuote
import com.melvito.android.domain.PendingRestrictedCredits
import com.melvito.android.domain.ReinvestmentQuote
import com.melvito.android.domain.ReinvestmentRecord
import com.melvito.android.domain.ReinvestmentSummary

data class RestrictedCreditsUiState(
    val ownerId: String? = null,
    val conversion: ReinvestmentSummary? = null,
    val bundles: BundleCatalogue? = null,
    val conversionQuote: ReinvestmentQuote? = null,
    val bundleQuote: BundleQuote? = null,
    val conversionPending: PendingRestrictedCredits? = null,
    val bundlePending: PendingRestrictedCredits? = null,
    val loading: Boolean = false,
    val busy: Boolean = false,
    val error: Int? = null,
    val conversionUnavailable: Boolean = false,
    val bundlesUnavailable: Boolean = false,
    val lastConversion: ReinvestmentRecord? = null,
    val lastClaim: BundleClaim? = null,
)

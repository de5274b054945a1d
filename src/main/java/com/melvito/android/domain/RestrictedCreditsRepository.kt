/*
 * Declares the restricted-credit operations, where both the bundle flow and the reinvestment flow
 * quote first and then commit; only pending and erase are non-suspending.
 */
package com.melvito.android.domain

interface RestrictedCreditsRepository {
    suspend fun bundles(): BundleCatalogue
    suspend fun quoteBundle(displayed: BundleOffer): BundleQuote
    /**
     * Takes the BundleQuote that quoteBundle returns, so an offer is quoted before it is claimed.
     */
    suspend fun claim(quote: BundleQuote, accepted: Boolean): BundleClaim
    suspend fun recoverClaim(): BundleClaim
    suspend fun reinvestment(): ReinvestmentSummary
    suspend fun quoteReinvestment(amountMinor: Long, displayed: ReinvestmentPolicy): ReinvestmentQuote
    suspend fun convert(quote: ReinvestmentQuote, accepted: Boolean): ReinvestmentRecord
    /**
     * Can return null, unlike recoverClaim, so callers must handle having no conversion to
     * recover.
     */
    suspend fun recoverConversion(): ReinvestmentRecord?
    fun pending(kind: String): PendingRestrictedCredits?
    fun erase(ownerId: String)
}

/*
 * Immutable snapshot combining selected offers, existing claims and an available credit total.
 */
package com.melvito.android.domain

data class BundleCatalogue(
    val enabled: Boolean,
    val offers: List<SelectedBundleOffer>,
    val claims: List<BundleClaim>,
    val availableBundleCredits: Long,
    val evaluatedAt: String,
)

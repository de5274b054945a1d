/*
 * Immutable billing setup: enabled flag, identifiers and configured store products.
 */
package com.melvito.android.domain

data class GoogleBillingConfiguration(
    val enabled: Boolean,
    val packageName: String,
    val obfuscatedAccountId: String,
    val products: List<StoreProductConfiguration>
)

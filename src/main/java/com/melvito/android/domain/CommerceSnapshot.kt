/*
 * Bundles the enabled and sandbox flags with product, entitlement, purchase and boost lists.
 */
package com.melvito.android.domain

data class CommerceSnapshot(
    val enabled: Boolean,
    val sandbox: Boolean,
    val products: List<Product>,
    val entitlements: List<Entitlement>,
    val purchases: List<Purchase>,
    val boosts: List<Boost>,
)

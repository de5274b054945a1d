/*
 * Pairs a product with quoted cost, available credits and a text expiry; category may be null.
 */
package com.melvito.android.domain

data class PlacementQuote(val quoteId: String, val publisherId: String, val product: PlacementProduct, val costCredits: Long, val availableCredits: Long, val expiresAt: String, val category: PlacementCategory?, val onlineLeaseExpiresAt: String?)

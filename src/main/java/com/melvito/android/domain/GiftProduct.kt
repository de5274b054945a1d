/*
 * Describes one gift by id and version, with its credit cost, active state and optional terms.
 */
package com.melvito.android.domain

data class GiftProduct(
    val id: String,
    val version: Int,
    val name: String,
    val credits: Long,
    val active: Boolean,
    val terms: GiftTerms? = null
)

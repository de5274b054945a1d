/*
 * Holds the gift products on offer, an enabled flag and an optional message.
 */
package com.melvito.android.domain

data class GiftCatalogue(val enabled: Boolean, val items: List<GiftProduct>, val message: String?)

/*
 * Pairs a bundle offer with its selection expiry, whether it can be claimed, and an optional
 * reason code.
 */
package com.melvito.android.domain

data class SelectedBundleOffer(
    val offer: BundleOffer,
    val selectionExpiresAt: String,
    val claimable: Boolean,
    val reasonCode: String?,
)

/*
 * Immutable offer record with an Int version and string start/end times.
 */
package com.melvito.android.domain

data class BundleOffer(
    val id: String,
    val version: Int,
    val name: String,
    val promotionalCredits: Long,
    val startsAt: String,
    val endsAt: String,
)

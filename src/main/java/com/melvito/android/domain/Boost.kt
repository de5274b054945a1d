/*
 * Immutable boost record whose start and expiry times stay raw strings.
 */
package com.melvito.android.domain

data class Boost(
    val id: String,
    val label: String,
    val status: String,
    val startsAt: String,
    val expiresAt: String,
    val paidPlacement: Boolean,
)

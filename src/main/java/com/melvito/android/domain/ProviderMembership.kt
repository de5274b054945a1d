/*
 * Immutable membership order record: price in minor currency units, timestamps as strings, and
 * nullable period-end and cancellation details.
 */
package com.melvito.android.domain

data class ProviderMembership(
    val orderId: String,
    val name: String,
    val status: String,
    val priceMinor: Long,
    val currency: String,
    val periodEnd: String?,
    val cancellationAtPeriodEnd: Boolean?,
    val cancelledAt: String?,
    val test: Boolean,
    val scheduledCancellationAt: String? = null,
    val scheduledCancellationKnown: Boolean = false,
)

package com.melvito.android.domain

/**
 * Period bounds stay as unparsed strings. active is stored apart from status.
 * refundEligible is false unless the server says otherwise.
 */
data class SubscriptionRecord(
    val id: String,
    val productName: String,
    val status: String,
    val periodStart: String,
    val periodEnd: String,
    val active: Boolean,
    val autoRenew: Boolean,
    val refundEligible: Boolean = false
)

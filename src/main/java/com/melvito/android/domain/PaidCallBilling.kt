package com.melvito.android.domain

/**
 * Billing state of a paid call between a payer and a recipient. Credit
 * amounts are whole numbers.
 */
data class PaidCallBilling(
    val callId: String,
    val payerId: String,
    val recipientId: String,
    val rate: PaidCallRate,
    val state: String,
    val confirmedBillableMs: Long,
    val chargedCredits: Long,
    val heldCredits: Long,
    val maximumHoldCredits: Long,
    val remainingDurationMs: Long,
    val terminate: Boolean,
    val reason: String?,
    val settledAt: String?,
    val earningsConfigured: Boolean = false
)

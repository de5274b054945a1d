/*
 * Tracks a refund request for one gift through review, holding its status, version, request and
 * review reasons, string timestamps, request deadline and optional refund.
 */
package com.melvito.android.domain

data class GiftRefundRequest(
    val id: String,
    val giftId: String,
    val status: String,
    val version: Int,
    val reason: String,
    val reviewReason: String?,
    val createdAt: String,
    val reviewedAt: String?,
    val requestDeadline: String,
    val refund: CreditReturn?
)

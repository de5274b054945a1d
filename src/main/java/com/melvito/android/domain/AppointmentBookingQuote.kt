/*
 * Immutable quote for booking a product between a payer and another party in one window, with
 * maximum credit hold, available credits and expiry.
 */
package com.melvito.android.domain

data class AppointmentBookingQuote(
    val quoteId: String,
    val product: AppointmentServiceProduct,
    val payerId: String,
    val otherId: String,
    val introductionId: String,
    val window: AvailabilityWindow,
    val maximumHoldCredits: Long,
    val availableCredits: Long,
    val expiresAt: String,
)

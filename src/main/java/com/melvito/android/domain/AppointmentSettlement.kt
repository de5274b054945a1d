/*
 * Pairs a settlement state string with a flag telling whether a refund is still pending.
 */
package com.melvito.android.domain

data class AppointmentSettlement(val state: String, val refundPending: Boolean)

/*
 * Describes one versioned service product: its name, credit cost as a Long, active flag, timing
 * limits given in minutes or seconds, and its refund policy.
 */
package com.melvito.android.domain

data class AppointmentServiceProduct(
    val id: String,
    val version: Int,
    val name: String,
    val credits: Long,
    val active: Boolean,
    val durationMinutes: Int,
    val confirmationTimeoutSeconds: Int,
    val joinLeadSeconds: Int,
    val minimumTogetherMediaSeconds: Int,
    val cancelCutoffSeconds: Int,
    val refunds: AppointmentRefundPolicy,
)

/*
 * Holds a payer's credit totals as six separate Long counts.
 */
package com.melvito.android.domain

data class AppointmentPayerFinance(
    val heldCredits: Long,
    val escrowedCredits: Long,
    val consumedCredits: Long,
    val refundedCredits: Long,
    val creditedCredits: Long,
    val recoveryAppliedCredits: Long
)

/*
 * Reports refunded, credited and recovery-applied credit amounts as Long counts.
 */
package com.melvito.android.domain

data class CreditReturn(
    val refundedCredits: Long,
    val creditedCredits: Long,
    val recoveryAppliedCredits: Long,
)

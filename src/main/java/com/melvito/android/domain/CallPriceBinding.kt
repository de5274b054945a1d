/*
 * Records the price kind plus optional payer and recipient version numbers.
 */
package com.melvito.android.domain

data class CallPriceBinding(
    val kind: String,
    val payerAssignmentVersion: Int?,
    val payerCategoryVersion: Int?,
    val recipientAssignmentVersion: Int?,
    val recipientCategoryVersion: Int?,
)

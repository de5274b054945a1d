/*
 * Holds payer and recipient category id lists and optional start and end strings.
 */
package com.melvito.android.domain

data class CallPriceScope(
    val payerCategoryIds: List<String>,
    val recipientCategoryIds: List<String>,
    val startsAt: String?,
    val endsAt: String?,
)

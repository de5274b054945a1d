/*
 * Groups one call's platform commission, cooling period in seconds, currency and test flag.
 */
package com.melvito.android.domain

data class OwnCallEarningTerms(
    val callId: String,
    val platformCommissionBps: Int,
    val coolingSeconds: Long,
    val currency: String,
    val test: Boolean,
)

/*
 * True only if billing matches both call and member and, when earnings are configured, terms match
 * and aren't unavailable; null billing yields false.
 */
package com.melvito.android.domain

fun recipientEarningTermsReady(
    billing: PaidCallBilling?,
    terms: OwnCallEarningTerms?,
    callId: String,
    memberId: String,
    unavailable: Boolean = false,
) = billing?.let {
    it.callId == callId &&
        it.recipientId == memberId &&
        (!it.earningsConfigured || (terms?.callId == callId && !unavailable))
} == true

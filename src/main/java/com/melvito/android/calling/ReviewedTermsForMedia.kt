package com.melvito.android.calling

import com.melvito.android.domain.MemberCall
import com.melvito.android.domain.PaidCallBilling

/**
 * The billing the member reviewed for this call before its media started, kept when prepare replaces
 * the state; none when it was for another call or the member is neither its payer nor its recipient.
 */
internal fun reviewedTermsForMedia(previous: CallUiState, call: MemberCall, memberId: String?): PaidCallBilling? =
    previous.billing?.takeIf { it.callId == call.id && memberId != null && memberId in setOf(it.payerId, it.recipientId) }

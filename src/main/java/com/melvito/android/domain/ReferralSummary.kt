/*
 * Referral state snapshot whose code, programme and message may be null, alongside its record
 * list.
 */
package com.melvito.android.domain

data class ReferralSummary(val enabled: Boolean, val code: String?, val programme: ReferralProgramme?, val claimed: Boolean, val items: List<ReferralRecord>, val message: String?)

/*
 * Suspending contract for reading referral state, creating a code and claiming a code with the
 * displayed programme and terms acceptance.
 */
package com.melvito.android.domain

interface ReferralRepository { suspend fun summary(): ReferralSummary; suspend fun createCode(); suspend fun claim(code: String, displayedProgramme: ReferralProgramme, termsAccepted: Boolean) }

/*
 * Maps the member's referral endpoints on the API client onto the domain referral repository,
 * rejecting any response that marks the terms cashable. A claim first checks local acceptance,
 * then calls summary again and posts only when the programme still matches and is unclaimed.
 */
package com.melvito.android.data

import com.melvito.android.domain.ReferralProgramme
import com.melvito.android.domain.ReferralRepository
import com.melvito.android.domain.ReferralSummary

import org.json.JSONObject

class ApiReferralRepository(private val api: ApiClient) : ReferralRepository {
    override suspend fun summary(): ReferralSummary {
        val j = api.obj("GET", "me/referrals")
        // optBoolean yields false when the key is absent, so only an explicit true value is
        // rejected.
        require(!j.optBoolean("cashable")) { "Unsupported referral terms." }
        // getBoolean and getJSONArray throw if enabled or items is missing, while the other fields
        // may be absent.
        return ReferralSummary(
            j.getBoolean("enabled"), j.nullableString("code"),
            j.optJSONObject("programme")?.let(::referralProgrammeFromJson), j.optBoolean("claimed"),
            j.getJSONArray("items").objects().map(::referralRecordFromJson), j.nullableString("message"),
        )
    }

    override suspend fun createCode() {
        val j = api.obj("POST", "me/referrals/code")
        // Unlike summary, a missing cashable key throws here.
        require(!j.getBoolean("cashable"))
    }

    override suspend fun claim(code: String, displayedProgramme: ReferralProgramme, termsAccepted: Boolean) {
        check(termsAccepted && displayedProgramme.claimTermsReady) {
            "Review and explicitly accept the current referral terms."
        }
        // Re-fetch so the claim only goes through against the programme the member actually reviewed.
        val latest = summary()
        check(latest.enabled && !latest.claimed && latest.programme == displayedProgramme) {
            "Referral terms changed. Reload and review the current programme."
        }
        // The response body is not read.
        api.obj("POST", "me/referrals/claim", JSONObject().put("code", code)
            .put("expectedProgrammeId", displayedProgramme.id)
            .put("expectedProgrammeVersion", displayedProgramme.version)
            .put("termsAccepted", true))
    }
}

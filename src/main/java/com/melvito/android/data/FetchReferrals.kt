/*
 * Requests the member's referrals as a raw JSON object from me/referrals.
 */
package com.melvito.android.data

import org.json.JSONObject

internal suspend fun ApiMemberRepository.fetchReferrals(): JSONObject =
    api.obj("GET", "me/referrals")

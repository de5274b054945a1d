/*
 * Requests the member's boosts as a raw JSON object from me/boosts.
 */
package com.melvito.android.data

import org.json.JSONObject

internal suspend fun ApiMemberRepository.fetchBoosts(): JSONObject =
    api.obj("GET", "me/boosts")

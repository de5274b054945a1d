/*
 * Requests the member's subscriptions as a raw JSON object from me/subscriptions.
 */
package com.melvito.android.data

import org.json.JSONObject

internal suspend fun ApiMemberRepository.fetchSubscriptions(): JSONObject =
    api.obj("GET", "me/subscriptions")

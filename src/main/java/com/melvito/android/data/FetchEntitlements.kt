/*
 * Requests the member's entitlements as a raw JSON object from me/entitlements.
 */
package com.melvito.android.data

import org.json.JSONObject

internal suspend fun ApiMemberRepository.fetchEntitlements(): JSONObject =
    api.obj("GET", "me/entitlements")

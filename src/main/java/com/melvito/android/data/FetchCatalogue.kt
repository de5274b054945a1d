/*
 * Requests the catalogue as a raw JSON object with a GET call.
 */
package com.melvito.android.data

import org.json.JSONObject

internal suspend fun ApiMemberRepository.fetchCatalogue(): JSONObject =
    api.obj("GET", "catalogue")

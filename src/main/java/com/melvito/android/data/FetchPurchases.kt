/*
 * Requests the member's purchases as a raw JSON array from me/purchases.
 */
package com.melvito.android.data

import org.json.JSONArray

internal suspend fun ApiMemberRepository.fetchPurchases(): JSONArray =
    api.list("me/purchases")

// Stand-in for Play Billing, used because the Play Store billing service can't run here (Robolectric); only what the app calls.
package com.android.billingclient.api

import org.json.JSONObject

/**
 * A purchase, read from its JSON: "productIds" (or a single "productId"), "purchaseToken", "purchaseState"
 * (a [PurchaseState] value; absent means [PurchaseState.UNSPECIFIED_STATE]) and "obfuscatedAccountId" /
 * "obfuscatedProfileId". Malformed JSON throws [org.json.JSONException].
 */
class Purchase(val originalJson: String, val signature: String) {
    private val json = JSONObject(originalJson)

    val products: List<String> = json.optJSONArray("productIds")?.let { ids -> List(ids.length()) { ids.getString(it) } }
        ?: listOfNotNull(json.optString("productId").takeIf { it.isNotEmpty() })

    val purchaseToken: String = json.optString("purchaseToken")

    val purchaseState: Int = json.optInt("purchaseState", PurchaseState.UNSPECIFIED_STATE)

    /** The account ids the purchase flow was given, or null if it was given none. */
    val accountIdentifiers: AccountIdentifiers? = AccountIdentifiers(
        json.optString("obfuscatedAccountId").takeIf { it.isNotEmpty() },
        json.optString("obfuscatedProfileId").takeIf { it.isNotEmpty() },
    ).takeIf { it.obfuscatedAccountId != null || it.obfuscatedProfileId != null }

    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }
}

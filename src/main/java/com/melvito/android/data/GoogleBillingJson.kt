/*
 * Turns a purchase JSON object into a StorePurchaseVerification for verify and history. A missing
 * status throws, missing flags read false, and a missing message reads empty.
 */
package com.melvito.android.data

import com.melvito.android.domain.StorePurchaseVerification
import org.json.JSONObject

fun verificationFromJson(j: JSONObject) = StorePurchaseVerification(
    purchaseId = j.nullableString("purchaseId"),
    status = j.getString("status"),
    acknowledged = j.optBoolean("acknowledged"),
    consumed = j.optBoolean("consumed"),
    message = j.optString("message"),
    productId = j.nullableString("productId"),
    createdAt = j.nullableString("createdAt")
)

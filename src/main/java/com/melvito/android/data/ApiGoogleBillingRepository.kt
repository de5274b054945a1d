/*
 * Implements the Google billing repository over ApiClient. configuration reads one JSON object
 * into a billing configuration with its product list. verify posts a purchase token and parses the
 * reply, and history maps each returned purchase through the same verificationFromJson parser.
 */
package com.melvito.android.data

import com.melvito.android.domain.GoogleBillingConfiguration
import com.melvito.android.domain.GoogleBillingRepository
import com.melvito.android.domain.StoreProductConfiguration
import com.melvito.android.domain.StorePurchaseVerification
import org.json.JSONObject

class ApiGoogleBillingRepository(private val api: ApiClient) : GoogleBillingRepository {
    override suspend fun configuration(): GoogleBillingConfiguration {
        val response = api.obj("GET", "billing/google/configuration")
        return GoogleBillingConfiguration(
            enabled = response.optBoolean("enabled"),
            packageName = response.optString("packageName"),
            obfuscatedAccountId = response.optString("obfuscatedAccountId"),
            products = response.optJSONArray("products")?.objects()?.map { item ->
                StoreProductConfiguration(
                    id = item.getString("id"),
                    productId = item.getString("productId"),
                    productType = item.getString("productType"),
                    basePlanId = item.nullableString("basePlanId"),
                    offerId = item.nullableString("offerId")
                )
            }.orEmpty()
        )
    }

    /**
     * expectedMemberId goes to api.obj beside the body, not inside it, so the JSON body holds only
     * the token, product id and type.
     */
    override suspend fun verify(
        token: String,
        productId: String,
        productType: String,
        expectedMemberId: String?
    ): StorePurchaseVerification = verificationFromJson(
        api.obj(
            "POST",
            "billing/google/verify",
            JSONObject()
                .put("purchaseToken", token)
                .put("productId", productId)
                .put("productType", productType),
            expectedMemberId
        )
    )

    /**
     * Each purchase object is parsed exactly like a verify reply.
     */
    override suspend fun history(): List<StorePurchaseVerification> =
        api.list("billing/google/purchases").objects().map { verificationFromJson(it) }
}

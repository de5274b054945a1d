/*
 * Billing contract that loads configuration, verifies one purchase token and lists past
 * verifications.
 */
package com.melvito.android.domain

interface GoogleBillingRepository {
    suspend fun configuration(): GoogleBillingConfiguration
    /**
     * Omitting expectedMemberId passes null.
     */
    suspend fun verify(
        token: String,
        productId: String,
        productType: String,
        expectedMemberId: String? = null
    ): StorePurchaseVerification
    suspend fun history(): List<StorePurchaseVerification>
}

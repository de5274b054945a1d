/*
 * Carries an owner, purchase token, product id and type; toString never prints them.
 */
package com.melvito.android.billing

class PendingStoreReceipt(
    val ownerId: String,
    val purchaseToken: String,
    val productId: String,
    val productType: String
) {
    override fun toString(): String = "PendingStoreReceipt(redacted)"
}

/*
 * Keeps pending Play receipts as one JSON array in a CredentialStore and filters them by owner or
 * purchase token. Every public method reads the whole list, changes it and writes it back while
 * holding the instance lock, so these read-modify-write steps do not interleave within one
 * instance.
 */
package com.melvito.android.billing

import android.content.Context
import com.melvito.android.data.CredentialStore
import com.melvito.android.data.StoredSession
import com.melvito.android.data.objects
import org.json.JSONArray
import org.json.JSONObject

class PurchaseRecoveryStore(context: Context) {
    private val encrypted = CredentialStore(
        context, "pending_play_receipts", "ttm.play.receipts.v1"
    )

    @Synchronized
    private fun all(): List<PendingStoreReceipt> {
        val value = encrypted.readToken() ?: return emptyList()
        // A missing key or malformed JSON makes the whole read return an empty list rather than a
        // partial one.
        return runCatching {
            JSONArray(value).objects().map { item ->
                PendingStoreReceipt(
                    ownerId = item.getString("ownerId"),
                    purchaseToken = item.getString("purchaseToken"),
                    productId = item.getString("productId"),
                    productType = item.getString("productType")
                )
            }
        }.getOrDefault(emptyList())
    }

    @Synchronized
    private fun write(items: List<PendingStoreReceipt>) {
        // An empty list clears the store instead of writing an empty array.
        if (items.isEmpty()) encrypted.clear() else encrypted.writeSession(
            StoredSession(JSONArray(items.map { item ->
                JSONObject().put("ownerId", item.ownerId)
                    .put("purchaseToken", item.purchaseToken)
                    .put("productId", item.productId)
                    .put("productType", item.productType)
            }).toString())
        )
    }

    @Synchronized
    fun pending(ownerId: String): List<PendingStoreReceipt> =
        all().filter { it.ownerId == ownerId }

    @Synchronized
    fun add(item: PendingStoreReceipt) {
        // Drops any entry with the same token and appends the new one at the end; takeLast(100)
        // then keeps the newest 100, so a 101st distinct add drops the oldest.
        write((all().filterNot { it.purchaseToken == item.purchaseToken } + item).takeLast(100))
    }

    @Synchronized
    fun remove(token: String) {
        write(all().filterNot { it.purchaseToken == token })
    }

    @Synchronized
    fun removeOwner(ownerId: String) {
        write(all().filterNot { it.ownerId == ownerId })
    }
}

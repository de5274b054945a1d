/*
 * A content-type function that returns null for every item.
 */
package com.melvito.android.ui

internal object WalletItemNullContentType : (Any?) -> Nothing? {
    override fun invoke(it: Any?): Nothing? = null
}

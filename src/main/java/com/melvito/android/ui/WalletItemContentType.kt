package com.melvito.android.ui

/** Adapts a `(item) -> contentType` function to `(index) -> contentType` against a fixed item list. */
internal class WalletItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: MutableList<Any?>,
) : (Int) -> Any? {
    /**
     * Reads items at call time, so later list changes are seen.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}

package com.melvito.android.ui

/** Adapts a `(item) -> key` function to `(index) -> key` against a fixed item list. */
internal class WalletItemKey(
    private val key: (Any?) -> Any?,
    private val items: MutableList<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

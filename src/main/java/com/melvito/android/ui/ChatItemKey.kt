/*
 * Turns a per-item key function into a lookup by list index.
 */
package com.melvito.android.ui

class ChatItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside the items list throws instead of returning null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}

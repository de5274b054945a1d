/*
 * A single stateless function object that returns null for every item.
 */
package com.melvito.android.ui

// Default content type for list items: none.
private object NullItemKey : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}

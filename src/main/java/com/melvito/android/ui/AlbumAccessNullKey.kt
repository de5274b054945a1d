package com.melvito.android.ui

/**
 * Key function that returns null for every item, whatever is passed.
 */
object AlbumAccessNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}

package com.melvito.android.ui

/**
 * Content type function that returns null for every item, whatever is passed.
 */
object AlbumAccessNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

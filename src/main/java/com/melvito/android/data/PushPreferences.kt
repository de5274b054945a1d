/*
 * Holds the two notification toggles, both off by default.
 */
package com.melvito.android.data

data class PushPreferences(val calls: Boolean = false, val messages: Boolean = false)

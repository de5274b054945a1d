/*
 * Immutable profile search criteria, defaulting to blank text fields, no advanced entries and ages
 * 18 to 99.
 */
package com.melvito.android.domain

data class ProfileFilters(
    val query: String = "",
    val province: String = "",
    val language: String = "",
    val minAge: Int = 18,
    val maxAge: Int = 99,
    val advanced: Map<String, String> = emptyMap(),
    val goal: String = "",
)

/*
 * Lists the keys that count as advanced filters or preferences; occupation is only a filter key.
 */
package com.melvito.android.domain

val advancedFilterKeys: Set<String> = setOf("education", "occupation", "children", "smoking", "drinking", "wantsChildren")
val advancedPreferenceKeys: Set<String> = setOf("education", "children", "smoking", "drinking", "wantsChildren")

/**
 * True only when a listed key holds a non-blank value other than "all", so smoking="all" alone
 * gives false.
 */
fun ProfileFilters.hasAdvancedFilters(): Boolean =
    advanced.any { (key, value) -> key in advancedFilterKeys && value.isNotBlank() && value != "all" }

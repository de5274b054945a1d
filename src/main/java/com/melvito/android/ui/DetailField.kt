package com.melvito.android.ui

/**
 * One profile detail: its key in the details map and the preference selections, the string id of
 * its title, and its options as (stored value, label string id) in display order.
 */
data class DetailField(val key: String, val title: Int, val options: List<Pair<String, Int>>)

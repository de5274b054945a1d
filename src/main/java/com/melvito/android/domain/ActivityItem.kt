/*
 * Value type for one activity entry, with accept and schedule flags that are off by default.
 */
package com.melvito.android.domain

data class ActivityItem(
    val id: String,
    val title: String,
    val detail: String,
    val status: String,
    val canAccept: Boolean = false,
    val canSchedule: Boolean = false,
)

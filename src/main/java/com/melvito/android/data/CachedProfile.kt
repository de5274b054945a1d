/*
 * One profile_cache row keyed by id, pairing a payload string with its cachedAt value.
 */
package com.melvito.android.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "profile_cache")
data class CachedProfile(
    @PrimaryKey val id: String,
    val payload: String,
    val cachedAt: Long,
)

package com.melvito.android.data

interface ProfileCacheDao {
    /**
     * Returns null when no matching cached profile is found.
     */
    suspend fun find(id: String, since: Long): CachedProfile?

    suspend fun clear()

    suspend fun replace(items: List<CachedProfile>)
}

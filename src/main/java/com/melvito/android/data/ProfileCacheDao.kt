/*
 * Room DAO over profile_cache. find returns a row only if its cachedAt is at or after the given
 * cutoff, and replace swaps the whole table's contents.
 */
package com.melvito.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface ProfileCacheDao {
    @Query("SELECT * FROM profile_cache WHERE id = :id AND cachedAt >= :since LIMIT 1")
    suspend fun find(id: String, since: Long): CachedProfile?

    @Query("DELETE FROM profile_cache")
    suspend fun clear()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(items: List<CachedProfile>)

    /**
     * Clear and insert run in one transaction, so readers never see the table empty partway
     * through.
     */
    @Transaction
    suspend fun replace(items: List<CachedProfile>) { clear(); insert(items) }
}

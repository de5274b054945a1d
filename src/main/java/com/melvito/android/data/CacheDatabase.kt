/*
 * Room database holding the profile cache and message outbox tables, each reached through its own
 * DAO. At version 2, opening a version 1 file needs a 1→2 migration.
 */
package com.melvito.android.data

import androidx.room.Database
import androidx.room.RoomDatabase

/** Room-backed profile cache and offline message outbox. */
@Database(entities = [CachedProfile::class, OutboxMessage::class], version = 2, exportSchema = true)
abstract class CacheDatabase : RoomDatabase() {
    abstract fun profiles(): ProfileCacheDao
    abstract fun outbox(): MessageOutboxDao
}

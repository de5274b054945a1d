package com.melvito.android.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageOutboxDao {
    @Query("SELECT * FROM message_outbox WHERE ownerId = :ownerId ORDER BY rowid")
    suspend fun pending(ownerId: String): List<PendingMessage>

    /**
     * A message already queued under the same clientId keeps its row and place in the queue.
     */
    @Insert(entity = OutboxMessage::class, onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(message: PendingMessage)

    @Query("DELETE FROM message_outbox WHERE clientId = :clientId")
    suspend fun remove(clientId: String)

    @Query("DELETE FROM message_outbox")
    suspend fun clear()
}

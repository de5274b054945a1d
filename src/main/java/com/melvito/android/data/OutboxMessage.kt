package com.melvito.android.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A message waiting to be sent; rows are read back as PendingMessage in insertion order.
 */
@Entity(tableName = "message_outbox")
data class OutboxMessage(
    @PrimaryKey val clientId: String,
    val ownerId: String,
    val conversationId: String,
    val text: String,
    val language: String,
    @ColumnInfo(defaultValue = "'[]'") val attachmentIdsJson: String = "[]",
)

/*
 * Upgrades the cache schema from version 1 to 2 by adding attachmentIdsJson to message_outbox.
 * Existing rows get '[]' so the NOT NULL constraint holds.
 */
package com.melvito.android.data

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MESSAGE_ATTACHMENTS_MIGRATION = object : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("ALTER TABLE message_outbox ADD COLUMN attachmentIdsJson TEXT NOT NULL DEFAULT '[]'")
    }
}

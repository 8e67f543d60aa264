/*
 * Copies a single legacy database file, once, into a database file named after the store, and
 * refuses whenever the store recorded in the session does not match. Steps run in a fixed order:
 * early exits, identity check, WAL checkpoint, copy to a ".migrating" file, integrity check, a
 * DatabaseHelper open, rename into place, then setting the legacy file aside. Every failure throws
 * IllegalStateException with a "RECOVERY_REQUIRED" prefix.
 */
package com.example.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.example.app.data.remote.SessionStore
import java.io.File
import org.json.JSONObject

object StoreMigrationHelper {

    /**
     * The target check comes first, so any call after a successful run returns at once.
     */
    fun runMigrationIfNeeded(
        context: Context,
        newStoreId: String,
        sessionStore: SessionStore
    ) {
        val legacyDbFile = context.getDatabasePath("khata_walllah_native.db")
        // For example, store "s42" maps to "khatawallah_store_s42.db".
        val targetDbName = "khatawallah_store_$newStoreId.db"
        val targetDbFile = context.getDatabasePath(targetDbName)

        // Target already exists, do nothing
        if (targetDbFile.exists()) return

        // Legacy DB does not exist
        if (!legacyDbFile.exists()) return

        // Read previous session identity
        val userJson = sessionStore.userJson
        var previousStoreId: String? = null
        if (!userJson.isNullOrBlank()) {
            try {
                val obj = JSONObject(userJson)
                // A missing key or JSON that does not parse leaves this null, and null never
                // equals newStoreId, so the migration is blocked.
                previousStoreId = obj.optString("store_id", null)
            } catch (e: Exception) {
                // Ignore parse errors
            }
        }

        // Compare identities. If mismatch or unknown, block migration
        if (previousStoreId != newStoreId) {
            // This runs before any file is touched, so a mismatch leaves the legacy database as it
            // was.
            throw IllegalStateException("RECOVERY_REQUIRED: Legacy DB ownership ($previousStoreId) does not match requested store ($newStoreId).")
        }

        // Checkpoint legacy DB
        try {
            val db = SQLiteDatabase.openDatabase(
                legacyDbFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READWRITE
            )
            db.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null).use { cursor ->
                cursor.moveToFirst()
            }
            db.close()
        } catch (e: Exception) {
            throw IllegalStateException("RECOVERY_REQUIRED: Failed to checkpoint legacy DB", e)
        }

        // Copy legacy DB to temporary file
        val tempDbFile = File(targetDbFile.absolutePath + ".migrating")
        // A temp file left by an earlier run that was cut short is removed first.
        if (tempDbFile.exists()) tempDbFile.delete()
        try {
            legacyDbFile.copyTo(tempDbFile, overwrite = true)
        } catch (e: Exception) {
            throw IllegalStateException("RECOVERY_REQUIRED: Failed to copy DB", e)
        }

        // Validate migrated DB integrity
        try {
            val db = SQLiteDatabase.openDatabase(
                tempDbFile.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            )
            val result = db.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else null
            }
            db.close()
            // A healthy database returns a single "ok" row. No row, or any other text, fails, and
            // the catch below deletes the temp file.
            if (result?.lowercase() != "ok") {
                throw IllegalStateException("RECOVERY_REQUIRED: Integrity check failed: $result")
            }
        } catch (e: Exception) {
            tempDbFile.delete()
            throw IllegalStateException("RECOVERY_REQUIRED: DB Integrity validation failed", e)
        }

        // Run Store Identity Migration & Table Creation (via DatabaseHelper init)
        try {
            // The DatabaseHelper open runs while the file still has its temp name, so the target
            // name appears only after it succeeds.
            val helper = DatabaseHelper(context, tempDbFile.name, newStoreId)
            helper.writableDatabase.close()
            helper.close()
        } catch (e: Exception) {
            throw IllegalStateException("RECOVERY_REQUIRED: Failed to upgrade and initialize identity on migrated DB", e)
        }

        // Atomically rename temporary DB to final store DB
        if (!tempDbFile.renameTo(targetDbFile)) {
            throw IllegalStateException("RECOVERY_REQUIRED: Failed to rename migrating DB to final")
        }

        // Mark legacy app storage migrated (rename backup)
        val backupFile = File(legacyDbFile.absolutePath + ".migrated.bak")
        // The result of this rename is ignored. The target now exists, so later calls stop at the
        // first check.
        legacyDbFile.renameTo(backupFile)

        // Also delete WAL and SHM if they exist
        val walFile = File(legacyDbFile.absolutePath + "-wal")
        walFile.delete()
        val shmFile = File(legacyDbFile.absolutePath + "-shm")
        shmFile.delete()
    }
}

/*
 * Keeps device control state in a SQLite file under no-backup storage. It holds one identity row,
 * one registration per store and one heartbeat-state row. CHECK constraints pin both single-row
 * tables to id 1. The schema is version 1, and any upgrade throws instead of migrating.
 */
package com.example.app.control

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.io.File
import org.json.JSONObject

class ControlDatabase(
    context: Context,
    file: File = File(context.noBackupFilesDir, "kw_device_control/control.db")
) : SQLiteOpenHelper(context, file.also { it.parentFile?.mkdirs() }.absolutePath, null, 1) {
    override fun onConfigure(db: SQLiteDatabase) {
        // Every commit waits for the data to be flushed to disk.
        db.execSQL("PRAGMA synchronous=FULL")
    }
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE identity (id INTEGER PRIMARY KEY CHECK(id=1), installation_id TEXT NOT NULL, key_id TEXT NOT NULL, public_key_spki TEXT NOT NULL)")
        db.execSQL("CREATE TABLE registrations (store_id TEXT PRIMARY KEY, session_hash TEXT NOT NULL, payload TEXT NOT NULL, saved_at INTEGER NOT NULL)")
        db.execSQL("CREATE TABLE heartbeat_state (id INTEGER PRIMARY KEY CHECK(id=1), last_success_at INTEGER, last_result TEXT)")
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        throw IllegalStateException("CONTROL_MIGRATION_REQUIRED")
    }

    fun identity(): DeviceIdentity? = readableDatabase.rawQuery(
        "SELECT installation_id,key_id,public_key_spki FROM identity WHERE id=1", null
    ).use { cursor ->
        if (!cursor.moveToFirst()) null else DeviceIdentity(
            cursor.getString(0), cursor.getString(1), cursor.getString(2)
        )
    }

    fun saveIdentity(identity: DeviceIdentity) {
        // The id is fixed at 1, so a second save throws and never replaces the stored identity.
        writableDatabase.insertOrThrow("identity", null, ContentValues().apply {
            put("id", 1)
            put("installation_id", identity.installationId)
            put("key_id", identity.keyId)
            put("public_key_spki", identity.publicKeySpki)
        })
    }

    fun registration(storeId: String? = null, sessionHash: String? = null): JSONObject? {
        // With no storeId, returns the most recently saved payload. Otherwise the store id and the
        // session hash must both match, and a null hash is matched as an empty string.
        val query = if (storeId == null) "SELECT payload FROM registrations ORDER BY saved_at DESC LIMIT 1"
        else "SELECT payload FROM registrations WHERE store_id=? AND session_hash=?"
        val args = if (storeId == null) null else arrayOf(storeId, sessionHash.orEmpty())
        return readableDatabase.rawQuery(query, args).use { cursor ->
            if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null
        }
    }

    fun saveRegistration(storeId: String, sessionHash: String, payload: JSONObject) {
        // Replacing on the store_id key keeps one row per store and overwrites its hash, payload
        // and time.
        writableDatabase.insertWithOnConflict("registrations", null, ContentValues().apply {
            put("store_id", storeId)
            put("session_hash", sessionHash)
            put("payload", payload.toString())
            put("saved_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun recordResult(code: String, success: Boolean) {
        // Makes sure the single row exists, so the update below always has a row to change.
        writableDatabase.execSQL("INSERT OR IGNORE INTO heartbeat_state(id) VALUES(1)")
        writableDatabase.update("heartbeat_state", ContentValues().apply {
            put("last_result", code)
            // On failure, last_success_at keeps its earlier value.
            if (success) put("last_success_at", System.currentTimeMillis())
        }, "id=1", null)
    }
}

/*
 * Builds a JSON snapshot of app, OS and storage facts. If given a well-formed store id whose local
 * database exists and records that same id, it also adds the schema version, the last pull time
 * and outbox counts. Any error while reading the database stops further fields but still returns
 * what was gathered.
 */
package com.example.app.control

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.os.Build
import android.os.StatFs
import org.json.JSONObject

object DeviceTelemetry {
    fun collect(context: Context, storeId: String?): JSONObject {
        val out = JSONObject().put("app_version_code", 2).put("app_version_name", "1.1")
        out.put("android_version", Build.VERSION.RELEASE.take(120))
        out.put("device_model", Build.MODEL.take(120))
        out.put("manufacturer", Build.MANUFACTURER.take(120))
        out.put("storage_free_bytes", StatFs(context.filesDir.absolutePath).availableBytes)
        // Accepts only 36 lowercase hex digits and hyphens, a UUID layout, before the id becomes
        // part of a file name.
        if (storeId == null || !Regex("[0-9a-f-]{36}").matches(storeId)) return out
        val db = context.getDatabasePath("khatawallah_store_$storeId.db")
        if (!db.exists()) return out
        // A missing table or unreadable file is swallowed here; the object is returned with the
        // fields put so far.
        runCatching {
            SQLiteDatabase.openDatabase(db.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { local ->
                // Only report from a database whose recorded store id matches the requested one.
                local.rawQuery("SELECT store_id FROM local_store_identity WHERE id=1", null).use { if (!it.moveToFirst() || it.getString(0) != storeId) return out }
                out.put("db_schema_version", local.version)
                local.rawQuery("SELECT MAX(timestamp) FROM sync_audit_log WHERE event_type='PULL_OK'", null).use { if (it.moveToFirst() && !it.isNull(0)) out.put("last_pull_at", it.getLong(0)) }
                // One pass over sale_outbox counts in-flight and failed statuses and takes the
                // latest acknowledgement time.
                local.rawQuery("SELECT\n                    SUM(CASE WHEN sync_status IN ('PENDING','LOCAL_PENDING','RETRY_PENDING','SYNCING') THEN 1 ELSE 0 END),\n                    SUM(CASE WHEN sync_status IN ('FAILED','DEAD_LETTER','CONFLICT','REJECTED') THEN 1 ELSE 0 END),\n                    MAX(acknowledged_at) FROM sale_outbox", null).use {
                    if (it.moveToFirst()) {
                        out.put("pending_operations", it.getLong(0))
                        out.put("failed_operations", it.getLong(1))
                        if (!it.isNull(2)) out.put("last_sync_at", it.getLong(2))
                    }
                }
            }
        }
        return out
    }
}

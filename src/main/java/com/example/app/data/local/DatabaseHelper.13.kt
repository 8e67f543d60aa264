package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class DatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    companion object {
        private const val DATABASE_NAME = "pos.db"
        private const val DATABASE_VERSION = 6
        private const val TAG = "DatabaseHelper"
    }

    fun getEmergencyExport(exportId: Long): String {
        val db = readableDatabase
        db.rawQuery(
            "SELECT data, export_type, created_at, status FROM emergency_exports WHERE id = ?",
            arrayOf(exportId.toString())
        ).use { cursor ->
            return if (cursor.moveToFirst()) {
                val data = cursor.getBlob(0)
                val exportType = cursor.getString(1)
                val createdAt = cursor.getLong(2)
                val status = cursor.getString(3)

                JSONObject().apply {
                    put("id", exportId)
                    put("export_type", exportType)
                    put("created_at", createdAt)
                    put("status", status)
                    // The blob is decoded with the platform default charset, which is UTF-8 on
                    // Android. A null blob would throw here.
                    put("data", String(data))
                }.toString()
            } else {
                // A missing id returns an error object rather than throwing, so callers must check
                // for the "error" key.
                JSONObject().apply {
                    put("error", "Export not found")
                }.toString()
            }
        }
    }

    fun listEmergencyExports(): String {
        val db = readableDatabase
        val exports = JSONArray()

        db.rawQuery(
            "SELECT id, export_type, created_at, status, file_path FROM emergency_exports ORDER BY created_at DESC",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val export = JSONObject().apply {
                    // The id is read as an Int here, while getEmergencyExport takes a Long, so ids
                    // above the Int range would not round-trip.
                    put("id", cursor.getInt(0))
                    put("export_type", cursor.getString(1))
                    put("created_at", cursor.getLong(2))
                    put("status", cursor.getString(3))
                    put("file_path", cursor.getString(4))
                }
                exports.put(export)
            }
        }

        return JSONObject().apply {
            put("exports", exports)
        }.toString()
    }

    /** Enhanced sync status with detailed monitoring */
    fun getEnhancedSyncStatus(): String {
        val db = readableDatabase
        val status = JSONObject()

        try {
            // Outbox status
            val pending = pendingCount()
            val failed = db.rawQuery(
                "SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('CONFLICT','REJECTED','DEAD_LETTER')",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            val conflicts = db.rawQuery(
                "SELECT COUNT(*) FROM sale_outbox WHERE sync_status = 'CONFLICT'",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            val total = db.rawQuery(
                "SELECT COUNT(*) FROM sale_outbox",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            status.put("outbox", JSONObject().apply {
                put("pending", pending)
                put("failed", failed)
                put("conflicts", conflicts)
                put("total", total)
            })

            // Conflicts status
            val unresolvedConflicts = db.rawQuery(
                "SELECT COUNT(*) FROM sync_conflicts WHERE resolution_status = 'UNRESOLVED'",
                null
            ).use { c -> if (c.moveToFirst()) c.getInt(0) else 0 }

            status.put("conflicts", JSONObject().apply {
                put("unresolved", unresolvedConflicts)
            })

            // Recent sync activity
            val recentActivity = JSONArray()
            db.rawQuery(
                "SELECT * FROM sync_audit_log ORDER BY timestamp DESC LIMIT 10",
                null
            ).use { c ->
                while (c.moveToNext()) {
                    recentActivity.put(JSONObject().apply {
                        // These column indexes depend on the physical column order of
                        // sync_audit_log, because the query uses SELECT *. Reordering that table's
                        // columns changes what is read here.
                        put("operation_type", c.getString(2))
                        put("event_type", c.getString(3))
                        put("timestamp", c.getLong(4))
                        put("status", c.getString(7))
                    })
                }
            }
            status.put("recent_activity", recentActivity)

            // Last integrity check
            db.rawQuery(
                "SELECT * FROM sync_integrity_checks ORDER BY timestamp DESC LIMIT 1",
                null
            ).use { c ->
                if (c.moveToFirst()) {
                    status.put("last_integrity_check", JSONObject().apply {
                        // Same positional dependency on the column order of sync_integrity_checks.
                        put("check_type", c.getString(1))
                        put("timestamp", c.getLong(2))
                        put("result", c.getString(3))
                    })
                }
            }

            // The order of these branches sets the priority. Conflicts outrank failures, and
            // failures outrank pending items. For example, pending=3 with failed=1 reports
            // ISSUES_DETECTED. Since "failed" also counts CONFLICT rows, any conflict lands in the
            // second branch first.
            status.put("overall_health", when {
                pending == 0 && failed == 0 && conflicts == 0 && unresolvedConflicts == 0 -> "HEALTHY"
                conflicts > 0 || unresolvedConflicts > 0 -> "ATTENTION_REQUIRED"
                failed > 0 -> "ISSUES_DETECTED"
                pending > 0 -> "SYNC_PENDING"
                else -> "UNKNOWN"
            })

            status.put("timestamp", System.currentTimeMillis())
        } catch (e: Exception) {
            status.put("error", e.message)
            status.put("overall_health", "ERROR")
        }

        return status.toString()
    }

    /**
     * Returns 0 when no watermark row exists yet, or when its sequence is null.
     */
    fun getChangeSequenceWatermark(): Long =
        readableDatabase.rawQuery(
            "SELECT COALESCE(last_change_sequence,0) FROM sync_watermarks WHERE entity='v1_global'",
            null
        ).use { c -> if (c.moveToFirst()) c.getLong(0) else 0L }

    /**
     * Applies one page of pulled changes and advances the watermark in a single transaction. Any
     * thrown error rolls back every row and the watermark together and returns false, so a failed
     * page is pulled again from the old cursor.
     */
    fun applyPullBatch(changes: JSONArray, nextCursor: Long): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        return try {
            for (i in 0 until changes.length()) {
                val change = changes.getJSONObject(i)
                val seq = change.getLong("sequence_id")
                val opId = change.optString("operation_id")
                // Changes without an operation_id are skipped and never recorded, because there is
                // no key to deduplicate them by.
                if (opId.isBlank()) continue
                val exists = db.rawQuery(
                    "SELECT 1 FROM remote_applied_operations WHERE operation_id=?",
                    arrayOf(opId)
                ).use { it.moveToFirst() }
                // An operation already in remote_applied_operations is skipped, so re-pulling a
                // page after a crash or retry applies nothing twice.
                if (!exists) {
                    val localOutboxExists = db.rawQuery(
                        "SELECT 1 FROM sale_outbox WHERE operation_id=? LIMIT 1",
                        arrayOf(opId)
                    ).use { it.moveToFirst() }
                    // An operation id that is also in the local outbox came from this device, so
                    // its projection is not applied again. It is still recorded as applied below.
                    if (!localOutboxExists) {
                        // When operation_type is blank, the type is taken from the text before the
                        // first ':' of the id. For example "SALE:42" gives "SALE", and an id with
                        // no ':' is used whole.
                        applyRemoteProjection(
                            db,
                            change.optString("operation_type").ifBlank { opId.substringBefore(':') },
                            when (val raw = change.opt("payload")) {
                                is JSONObject -> raw
                                is String -> runCatching { JSONObject(raw) }.getOrElse { JSONObject() }
                                else -> JSONObject()
                            },
                            opId
                        )
                    }
                    // CONFLICT_IGNORE keeps the first applied_at if the same id appears twice in
                    // one batch.
                    db.insertWithOnConflict("remote_applied_operations", null, ContentValues().apply {
                        put("operation_id", opId)
                        put("change_sequence", seq)
                        put("applied_at", System.currentTimeMillis())
                    }, SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
            // CONFLICT_REPLACE overwrites the single v1_global row, so the cursor always moves to
            // nextCursor, even when every change in the batch was skipped.
            db.insertWithOnConflict("sync_watermarks", null, ContentValues().apply {
                put("entity", "v1_global")
                put("last_sync_timestamp", 0)
                put("last_change_sequence", nextCursor)
                put("bootstrap_complete", 1)
                put("updated_at", utcIsoNow())
            }, SQLiteDatabase.CONFLICT_REPLACE)
            db.setTransactionSuccessful(); true
        } catch (e: Exception) {
            Log.e(TAG, "applyPullBatch failed", e); false
        } finally { db.endTransaction() }
    }
}

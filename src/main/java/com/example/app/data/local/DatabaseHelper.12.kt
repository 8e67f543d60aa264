package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

open class DatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : 
    SQLiteOpenHelper(context, name, factory, version) {

    // --- Sync Audit Log ---

    fun getSyncAuditLog(operationId: String): String {
        val db = readableDatabase
        val logs = JSONArray()
        // Columns are read by position, so this mapping relies on the table's column order. Rows
        // come newest first.
        db.rawQuery("SELECT * FROM sync_audit_log WHERE operation_id = ? ORDER BY timestamp DESC", arrayOf(operationId)).use { cursor ->
            while (cursor.moveToNext()) {
                logs.put(JSONObject().apply {
                    put("id", cursor.getInt(0))
                    put("operation_id", cursor.getString(1))
                    put("operation_type", cursor.getString(2))
                    put("event_type", cursor.getString(3))
                    put("timestamp", cursor.getLong(4))
                    put("details", cursor.getString(5))
                    put("server_response", cursor.getString(6))
                    put("status", cursor.getString(7))
                })
            }
        }
        return JSONObject().put("audit_log", logs).toString()
    }

    // --- Conflict Management ---
    fun createConflict(operationId: String, conflictType: String, localData: String, serverData: String? = null): Long {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("operation_id", operationId)
            put("conflict_type", conflictType)
            put("local_data", localData)
            put("server_data", serverData)
            put("resolution_status", "UNRESOLVED")
            put("created_at", System.currentTimeMillis())
        }
        // insert returns -1 on failure instead of throwing.
        return db.insert("sync_conflicts", null, values)
    }

    fun resolveConflict(conflictId: Long, resolutionAction: String): Boolean {
        val db = writableDatabase
        
        // GUARDRAIL: Safe conflict resolution for Udhar operations
        if (resolutionAction == "KEEP_LOCAL") {
            // KEEP_LOCAL is refused for any outbox operation whose type starts with UDHAR_. If the
            // join finds no row (no conflict with this id, or no matching outbox row), the check
            // passes and the update below still runs.
            db.rawQuery("SELECT o.operation_type FROM sale_outbox o INNER JOIN sync_conflicts c ON o.operation_id = c.operation_id WHERE c.id = ?", 
                arrayOf(conflictId.toString())).use { cursor ->
                if (cursor.moveToFirst()) {
                    // A null operation_type becomes an empty string, so it never matches the
                    // UDHAR_ prefix and is not blocked.
                    val opType = cursor.getString(0) ?: ""
                    if (opType.startsWith("UDHAR_")) {
                        Log.e("DatabaseHelper", "KEEP_LOCAL rejected for Udhar operation to prevent ledger corruption")
                        return false
                    }
                }
            }
        }

        val values = ContentValues().apply {
            put("resolution_status", "RESOLVED")
            put("resolution_action", resolutionAction)
            put("resolved_at", System.currentTimeMillis())
        }
        // Already resolved conflicts are not excluded, so resolving the same id again overwrites
        // the action and resolved_at. This returns false only when no row has this id.
        val updated = db.update("sync_conflicts", values, "id = ?", arrayOf(conflictId.toString()))
        return updated > 0
    }

    fun getUnresolvedConflicts(): String {
        val db = readableDatabase
        val conflicts = JSONArray()
        db.rawQuery("SELECT * FROM sync_conflicts WHERE resolution_status = 'UNRESOLVED' ORDER BY created_at ASC", null).use { cursor ->
            while (cursor.moveToNext()) {
                conflicts.put(JSONObject().apply {
                    put("id", cursor.getInt(0))
                    put("operation_id", cursor.getString(1))
                    put("conflict_type", cursor.getString(2))
                    put("local_data", cursor.getString(3))
                    put("server_data", cursor.getString(4))
                    put("resolution_status", cursor.getString(5))
                    // Index 6 is skipped, so resolution_action is not part of the result;
                    // created_at is read by position 7, which relies on the table's column order.
                    put("created_at", cursor.getLong(7))
                })
            }
        }
        return JSONObject().put("conflicts", conflicts).toString()
    }

    // --- Data Integrity ---
    fun performIntegrityCheck(checkType: String): String {
        val db = readableDatabase
        val report = JSONObject()
        val stats = JSONObject()
        
        try {
            when (checkType) {
                "FULL" -> {
                    // 1. Check for orphaned outbox items (unknown operation type)
                    val orphaned = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE operation_type NOT IN ('SALE_CREATED','PAYMENT_CREATED','CUSTOMER_CREATED','UDHAR_CREATED','UDHAR_PAYMENT','EXPENSE_CREATED','EXPENSE_DELETED','SALE_CANCELLED','SALE_RETURNED','CREATE_INVOICE','UDHAR_MANUAL','UDHAR_ADVANCE_DEPOSIT','UDHAR_ADVANCE_APPLY','CREATE_CUSTOMER')", null).use { 
                        if (it.moveToFirst()) it.getInt(0) else 0 
                    }
                    stats.put("orphaned_outbox_items", orphaned)

                    // 2. Check for duplicate idempotency keys
                    val duplicates = JSONObject()
                    // Rows with a null key are left out, so they are never reported as duplicates.
                    // The result maps each repeated key to its row count, for example {"k1": 3}.
                    db.rawQuery("SELECT idempotency_key, COUNT(*) FROM sale_outbox WHERE idempotency_key IS NOT NULL GROUP BY idempotency_key HAVING COUNT(*) > 1", null).use {
                        while (it.moveToNext()) {
                            duplicates.put(it.getString(0), it.getInt(1))
                        }
                    }
                    stats.put("duplicate_idempotency_keys", duplicates)

                    // 3. Check for negative timestamps
                    val negativeTs = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE created_at < 0", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    stats.put("negative_timestamps", negativeTs)

                    // 4. Check for inconsistent Udhar balances
                    val inconsistentUdhar = db.rawQuery("SELECT COUNT(*) FROM udhar_customers WHERE total_due_amount < 0", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    stats.put("inconsistent_udhar_balances", inconsistentUdhar)

                    // Any single non-zero count makes the status WARNING. FULL never reports ERROR
                    // unless an exception is thrown.
                    val status = if (orphaned > 0 || duplicates.length() > 0 || negativeTs > 0 || inconsistentUdhar > 0) "WARNING" else "HEALTHY"
                    report.put("status", status)
                }
                "OUTBOX_ONLY" -> {
                    val pending = pendingCount()
                    // CONFLICT rows are counted both here and in conflict_count, so one
                    // conflicting row gives failed_count 1 and conflict_count 1.
                    val failed = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('CONFLICT','REJECTED','DEAD_LETTER')", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    val conflicts = db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status = 'CONFLICT'", null).use {
                        if (it.moveToFirst()) it.getInt(0) else 0
                    }
                    stats.put("pending_count", pending)
                    stats.put("failed_count", failed)
                    stats.put("conflict_count", conflicts)
                    report.put("status", if (failed > 0 || conflicts > 0) "WARNING" else "HEALTHY")
                }
                "UDHAR_CONSISTENCY" -> {
                    val customers = db.rawQuery("SELECT COUNT(*) FROM udhar_customers", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    val transactions = db.rawQuery("SELECT COUNT(*) FROM udhar_transactions", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    
                    stats.put("customer_count", customers)
                    stats.put("transaction_count", transactions)
                    
                    // Transactions whose customer no longer exists
                    val orphanedTrans = db.rawQuery("SELECT COUNT(*) FROM udhar_transactions WHERE customer_id NOT IN (SELECT id FROM udhar_customers)", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
                    stats.put("orphaned_transactions", orphanedTrans)
                    
                    report.put("status", if (orphanedTrans > 0) "ERROR" else "HEALTHY")
                }
                else -> report.put("status", "HEALTHY")
            }
            
            report.put("details", stats)
            report.put("timestamp", System.currentTimeMillis())

            // Log result to table
            val values = ContentValues().apply {
                // The report gets one timestamp and the log row gets a second one, so the two can
                // differ by a few milliseconds.
                put("check_type", checkType)
                put("timestamp", System.currentTimeMillis())
                put("result", report.getString("status"))
                put("details", stats.toString())
                // Only UDHAR_CONSISTENCY produces ERROR inside the try block, so it is the only
                // check that can be marked MANUAL_REVIEW_REQUIRED.
                put("action_taken", if (report.getString("status") == "ERROR") "MANUAL_REVIEW_REQUIRED" else "AUTO_LOGGED")
            }
            // The insert runs inside the try, so a failure here sets the report status to ERROR
            // and leaves nothing logged. A failure before this point means no log row is written
            // either.
            db.insert("sync_integrity_checks", null, values)

        } catch (e: Exception) {
            report.put("status", "ERROR")
            report.put("error", e.message)
            Log.e("DatabaseHelper", "Integrity check failed", e)
        }

        return report.toString()
    }

    fun createEmergencyExport(exportType: String): Long {
        val db = writableDatabase
        
        val data = when (exportType) {
            "PENDING_SALES" -> {
                val items = JSONArray()
                // Any status other than ACKNOWLEDGED, including failed and dead-letter rows, is
                // treated as pending.
                db.rawQuery("SELECT * FROM sale_outbox WHERE sync_status != 'ACKNOWLEDGED' ORDER BY created_at ASC", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            // Every column is read as a string, so numbers become JSON strings
                            // (for example 12 becomes "12"), and NULL columns are dropped from the
                            // object, because JSONObject.put with a null value removes the key.
                            val value = cursor.getString(i)
                            item.put(name, value)
                        }
                        items.put(item)
                    }
                }
                items.toString()
            }
            "ALL_OUTBOX" -> {
                val items = JSONArray()
                db.rawQuery("SELECT * FROM sale_outbox ORDER BY created_at ASC", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            val value = cursor.getString(i)
                            item.put(name, value)
                        }
                        items.put(item)
                    }
                }
                items.toString()
            }
            "UDHAR_DATA" -> {
                val export = JSONObject()
                val items = JSONArray()
                db.rawQuery("SELECT * FROM udhar_customers ORDER BY full_name ASC", null).use { cursor ->
                    while (cursor.moveToNext()) {
                        val item = JSONObject()
                        for (i in 0 until cursor.columnCount) {
                            val name = cursor.getColumnName(i)
                            val value = cursor.getString(i)
                            item.put(name, value)
                        }
                        items.put(item)
                    }
                }
                export.put("customers", items)
                export.toString()
            }
            else -> ""
        }

        // Only an unknown export type gives an empty string. An empty table still yields "[]" or
        // {"customers":[]}, so an export row is stored anyway.
        if (data.isEmpty()) return -1L

        val values = ContentValues().apply {
            put("export_type", exportType)
            // The text is stored as a blob in the platform default charset, which is UTF-8 on
            // Android.
            put("data", data.toByteArray())
            put("created_at", System.currentTimeMillis())
            put("status", "PENDING")
        }
        // This returns the new row id, -1 from insert on failure, or -1 from the check above for
        // an unknown type.
        return db.insert("emergency_exports", null, values)
    }

}

package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

class DatabaseHelper(context: Context, name: String, factory: android.database.sqlite.SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(context, name, factory, version) {

    private var cachedDbStatus: String = "UNKNOWN"
    private var cachedDbCheckTime: Long = 0
    private var isFullCheckRunning: Boolean = false

    /**
     * Sums pending outbox rows and udhar rows that have no server_id. If a query fails, it returns
     * whatever was counted before the failure.
     */
    fun getPendingSyncCount(): Int {
        var count = 0
        try {
            val outboxCursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('PENDING', 'LOCAL_PENDING', 'RETRY_PENDING')", null)
            outboxCursor.use {
                if (it.moveToFirst()) {
                    count += it.getInt(0)
                }
            }

            val udharCursor = readableDatabase.rawQuery("SELECT COUNT(*) FROM udhar_transactions WHERE server_id IS NULL", null)
            udharCursor.use {
                if (it.moveToFirst()) {
                    count += it.getInt(0)
                }
            }
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error getting pending sync count", e)
        }
        return count
    }

    @kotlin.jvm.Throws(org.json.JSONException::class)
    fun getSyncMetrics(): JSONObject {
        val result = JSONObject()
        val dbSection = JSONObject()
        val syncSection = JSONObject()

        try {
            val now = System.currentTimeMillis()
            // Refreshes the cached status only when it is UNKNOWN or older than 15 minutes (15 *
            // 60 * 1000 = 900000 ms). The check runs on a background thread, so this call still
            // reports the previous status, and the very first call reports UNKNOWN.
            if (cachedDbStatus == "UNKNOWN" || (now - cachedDbCheckTime) > 15 * 60 * 1000) {
                Thread {
                    try {
                        readableDatabase.rawQuery("PRAGMA quick_check", null).use { cursor ->
                            if (cursor.moveToFirst()) {
                                val res = cursor.getString(0)
                                cachedDbStatus = if ("ok".equals(res, ignoreCase = true)) "HEALTHY" else "CORRUPTED"
                            }
                        }
                        cachedDbCheckTime = System.currentTimeMillis()
                    } catch (e: Exception) {
                        cachedDbStatus = "UNKNOWN"
                    }
                }.start()
            }
            dbSection.put("status", cachedDbStatus)
            dbSection.put("checkType", if (cachedDbStatus == "UNKNOWN") "NONE" else "QUICK_CHECK")
            val checkedAt = cachedDbCheckTime
            // Reported as null until a check has completed at least once.
            dbSection.put("lastCheckedAt", if (checkedAt > 0) checkedAt else JSONObject.NULL)
            dbSection.put("details", JSONObject.NULL)

            var waiting = 0
            var retrying = 0
            var failed = 0
            var deadLetter = 0
            var oldestPending = 0L

            readableDatabase.rawQuery(
                "SELECT attempts, sync_status, created_at FROM sale_outbox WHERE sync_status IN ('PENDING','LOCAL_PENDING','RETRY_PENDING','SYNCING','CONFLICT','REJECTED','DEAD_LETTER')",
                null
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val attempts = cursor.getInt(0)
                    val status = cursor.getString(1)
                    val createdAt = cursor.getLong(2)
                    when {
                        // Every DEAD_LETTER row is counted both in failed and in deadLetter.
                        status in setOf("CONFLICT", "REJECTED", "DEAD_LETTER") -> {
                            failed++
                            if (status == "DEAD_LETTER") {
                                deadLetter++
                            }
                        }
                        // Order matters here. Failure statuses are matched first, so a CONFLICT
                        // row with attempts > 0 counts as failed. A PENDING or LOCAL_PENDING row
                        // with attempts > 0 counts as retrying, not waiting.
                        status in setOf("RETRY_PENDING", "SYNCING") || attempts > 0 -> {
                            retrying++
                            if (oldestPending == 0L || createdAt < oldestPending) oldestPending = createdAt
                        }
                        status in setOf("PENDING", "LOCAL_PENDING") -> {
                            waiting++
                            if (oldestPending == 0L || createdAt < oldestPending) oldestPending = createdAt
                        }
                    }
                }
            }

            syncSection.put("waiting", waiting)
            syncSection.put("retrying", retrying)
            syncSection.put("failed", failed)
            syncSection.put("deadLetter", deadLetter)
            syncSection.put("oldestPendingAt", if (oldestPending > 0) oldestPending else JSONObject.NULL)

            val lastAttempt = latestAuditTimestamp()
            val lastPush = latestAuditTimestamp("status = 'ACKNOWLEDGED'")
            val lastPull = latestAuditTimestamp("event_type = 'PULL_OK'")
            // This is the later of the last push ack and the last pull. It is 0 when neither
            // exists and is then reported as null.
            val lastSuccess = maxOf(lastPush, lastPull)
            val lastFailure = latestAuditTimestamp("event_type = 'PULL_FAILED'")
            // The details lookup runs only when a PULL_FAILED row exists.
            val lastError = if (lastFailure > 0) {
                readableDatabase.rawQuery("SELECT details FROM sync_audit_log WHERE event_type = 'PULL_FAILED' ORDER BY timestamp DESC LIMIT 1", null).use { c ->
                    if (c.moveToFirst()) c.getString(0) else null
                }
            } else {
                null
            }

            syncSection.put("lastAttemptAt", if (lastAttempt > 0) lastAttempt else JSONObject.NULL)
            syncSection.put("lastSuccessAt", if (lastSuccess > 0) lastSuccess else JSONObject.NULL)
            syncSection.put("lastPushAckAt", if (lastPush > 0) lastPush else JSONObject.NULL)
            syncSection.put("lastPullAt", if (lastPull > 0) lastPull else JSONObject.NULL)
            syncSection.put("lastFailureAt", if (lastFailure > 0) lastFailure else JSONObject.NULL)
            syncSection.put("lastError", lastError ?: JSONObject.NULL)
        } catch (e: Exception) {
            android.util.Log.e("DatabaseHelper", "Error getting sync metrics", e)
        }

        result.put("database", dbSection)
        result.put("sync", syncSection)
        return result
    }

    /**
     * The where text is placed into the SQL as written. The callers in this class pass only fixed
     * clauses. Returns 0 when no row matches.
     */
    private fun latestAuditTimestamp(where: String? = null): Long {
        val clause = if (where == null) "" else " WHERE $where"
        return readableDatabase.rawQuery("SELECT timestamp FROM sync_audit_log$clause ORDER BY timestamp DESC LIMIT 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 0L
        }
    }

    fun runFullIntegrityCheck(callback: (String) -> Unit) {
        // Skips the call when a full check is already running. In that case the callback is never
        // invoked.
        if (isFullCheckRunning) return

        isFullCheckRunning = true
        Thread {
            try {
                readableDatabase.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                    if (cursor.moveToFirst()) {
                        val res = cursor.getString(0)
                        cachedDbStatus = if ("ok".equals(res, ignoreCase = true)) "HEALTHY" else "CORRUPTED"
                    }
                }
                cachedDbCheckTime = System.currentTimeMillis()
                // The callback runs on the background thread, not on the caller's thread.
                callback(cachedDbStatus)
            } catch (e: Exception) {
                cachedDbStatus = "UNKNOWN"
                callback("UNKNOWN")
            } finally {
                // The flag is reset in finally, so a failed check does not block later checks.
                isFullCheckRunning = false
            }
        }.start()
    }

    // Converts a decimal amount string to paise; blank or unparsable input gives 0.
    private fun toPaise(amount: String?): Long {
        // Any fraction below one paisa is truncated. For example, "12.345" becomes 1234.5, which
        // is stored as 1234, and "10.5" becomes 1050.
        return if (amount.isNullOrBlank()) 0L else try { java.math.BigDecimal(amount).multiply(java.math.BigDecimal("100")).toLong() } catch (e: Exception) { 0L }
    }

    fun openRegisterSession(storeId: String?, deviceId: String, registerId: String?, businessDate: String, openingCashStr: String, openedBy: String?): Boolean {
        val db = writableDatabase
        val sStore = storeId ?: ""
        val sReg = registerId ?: ""
        // A null store or register becomes an empty segment. For example, device "d1", a null
        // store and register "r2" give the key "d1__r2".
        val contextKey = "${deviceId}_${sStore}_${sReg}"

        // At most one OPEN session is allowed per context key. A second open returns false without
        // inserting anything.
        val dupCursor = db.rawQuery("SELECT session_id FROM register_sessions WHERE session_context_key = ? AND status = 'OPEN'", arrayOf(contextKey))
        val exists = dupCursor.use { it.moveToFirst() }
        if (exists) return false

        val sessionId = java.util.UUID.randomUUID().toString()

        val values = ContentValues().apply {
            put("session_id", sessionId)
            put("store_id", storeId)
            put("device_id", deviceId)
            put("register_id", registerId)
            put("session_context_key", contextKey)
            put("business_date", businessDate)
            put("opening_cash", toPaise(openingCashStr))
            put("opened_by", openedBy)
            put("opened_at", System.currentTimeMillis())
            put("status", "OPEN")
        }
        // insert returns -1 on failure, which is reported as false.
        return db.insert("register_sessions", null, values) != -1L
    }

    fun addCashMovement(sessionId: String, type: String, direction: String, amountStr: String, reason: String?, createdBy: String?): Boolean {
        val paise = toPaise(amountStr)
        // toPaise gives 0 for blank or unparsable input, so those amounts are rejected together
        // with zero and negative ones.
        if (paise <= 0) return false
        // A CORRECTION is rejected unless it has a non-blank reason.
        if (type == "CORRECTION" && reason.isNullOrBlank()) return false

        val movementId = java.util.UUID.randomUUID().toString()
        val db = writableDatabase
        val values = ContentValues().apply {
            put("movement_id", movementId)
            put("session_id", sessionId)
            put("type", type)
            put("direction", direction)
            put("amount", paise)
            put("reason", reason)
            put("created_by", createdBy)
            put("created_at", System.currentTimeMillis())
            put("sync_status", "PENDING")
        }
        return db.insert("cash_movements", null, values) != -1L
    }

    fun markSessionNeedsReclosure(sessionId: String): Boolean {
        val db = writableDatabase
        val values = ContentValues().apply { put("status", "NEEDS_RECLOSURE") }
        // Only a CLOSED session is changed. An unknown id or a session in any other status returns
        // false.
        val rows = db.update("register_sessions", values, "session_id = ? AND status = 'CLOSED'", arrayOf(sessionId))
        return rows > 0
    }

}

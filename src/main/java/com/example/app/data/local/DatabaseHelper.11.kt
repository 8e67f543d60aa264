package com.example.app.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteOpenHelper
import android.content.Context
import org.json.JSONException
import org.json.JSONObject

open class DatabaseHelper(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    companion object {
        private const val DATABASE_NAME = "mai_pos.db"
        private const val DATABASE_VERSION = 7
        private const val TABLE_SALE_OUTBOX = "sale_outbox"
        private const val TABLE_CACHE_STORE = "cache_store"
        private const val TABLE_SYNC_AUDIT_LOG = "sync_audit_log"
        private const val TABLE_SYNC_CONFLICTS = "sync_conflicts"
    }

    data class SyncOutboxItem(
        val id: Long,
        val operationId: String,
        val operationType: String,
        val payloadJson: String
    )

    data class LeasedOutboxItem(
        val id: Long,
        val operationId: String,
        val idempotencyKey: String,
        val operationType: String,
        val payloadJson: String,
        val payloadHash: String,
        val attempt: Int
    )

    data class ReconcileOperation(
        val id: Long,
        val operationId: String,
        val payloadHash: String,
        val serverEntityId: String?,
        val acknowledgedAt: Long
    )

    /**
     * Returns how many rows were moved back to RETRY_PENDING. Rows that are SYNCING but have no
     * expiry set are never recovered here.
     */
    fun recoverExpiredSyncLeases(now: Long = System.currentTimeMillis()): Int =
        writableDatabase.update(TABLE_SALE_OUTBOX, ContentValues().apply {
            put("sync_status", "RETRY_PENDING")
            putNull("locked_at")
            putNull("locked_by")
            putNull("lease_expires_at")
            put("last_error", "LEASE_EXPIRED_RECOVERY")
        },
            "sync_status = 'SYNCING' AND lease_expires_at IS NOT NULL AND lease_expires_at <= ?",
            arrayOf(now.toString())
        )

    /**
     * Leases at most one row per call. A row is eligible only when it is pending, its retry time
     * has passed, it has all three identity fields set, and any operation it depends on is already
     * ACKNOWLEDGED.
     */
    fun acquireNextSyncOperation(workerId: String, leaseMs: Long = 120_000L): LeasedOutboxItem? {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            // Expired leases are released inside this same transaction, so a row abandoned by a
            // crashed worker can be picked up by this very call instead of waiting for a later
            // pass.
            recoverExpiredSyncLeases(now)
            val candidate = db.rawQuery(
                "SELECT o.id,o.operation_id,o.idempotency_key,o.operation_type,o.payload,o.payload_hash,o.attempts " +
                "FROM sale_outbox o " +
                "WHERE o.sync_status IN ('LOCAL_PENDING','RETRY_PENDING') " +
                "AND (o.next_retry_at IS NULL OR o.next_retry_at <= ?) " +
                "AND o.operation_id IS NOT NULL AND o.idempotency_key IS NOT NULL AND o.payload_hash IS NOT NULL " +
                "AND (" +
                "o.depends_on_operation_id IS NULL OR EXISTS (" +
                "SELECT 1 FROM sale_outbox d WHERE d.operation_id=o.depends_on_operation_id AND d.sync_status='ACKNOWLEDGED'" +
                ")" +
                ") ORDER BY COALESCE(o.sequence_no,o.id),o.id LIMIT 1",
                arrayOf(now.toString())
            ).use { cursor -> if (cursor.moveToFirst()) arrayOf<Any?>(cursor.getLong(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5), cursor.getInt(6)) else null }
            // Finding nothing still commits, so the expired-lease recovery above is kept.
            if (candidate == null) {
                db.setTransactionSuccessful()
                return null
            }
            val id = candidate[0] as Long
            // The attempt counter is raised when the lease is taken, not when the attempt fails,
            // so a worker that dies mid-send still uses up one attempt.
            val attempt = (candidate[6] as Int) + 1
            val locked = db.update(TABLE_SALE_OUTBOX, ContentValues().apply {
                put("sync_status", "SYNCING")
                put("locked_at", now)
                put("locked_by", workerId)
                // With the default 120_000 ms lease, a row locked at now = 1_000_000 expires at
                // 1_120_000 and becomes recoverable from that instant, since recovery uses <=.
                put("lease_expires_at", now + leaseMs)
                put("last_attempt_at", now)
                put("attempts", attempt)
                putNull("last_error")
            }, "id=? AND sync_status IN ('LOCAL_PENDING','RETRY_PENDING')", arrayOf(id.toString()))
            // The update only matches rows still in a pending state, so if another writer moved
            // the row between the select and here, nothing is leased and null is returned rather
            // than a row that was never locked.
            if (locked != 1) {
                db.setTransactionSuccessful()
                return null
            }
            db.setTransactionSuccessful()
            return LeasedOutboxItem(id, candidate[1] as String, candidate[2] as String,
                candidate[3] as String, candidate[4] as String, candidate[5] as String, attempt)
        } finally {
            db.endTransaction()
        }
    }

    fun markSyncAcknowledged(rowId: Long, ack: String, serverEntityId: String?, changeSequence: Long?) {
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.beginTransaction()
        try {
            val opId = db.rawQuery("SELECT operation_id FROM sale_outbox WHERE id=?", arrayOf(rowId.toString()))
                .use { if (it.moveToFirst()) it.getString(0) else throw IllegalStateException("OUTBOX_NOT_FOUND") }
            val updated = db.update(TABLE_SALE_OUTBOX, ContentValues().apply {
        put("sync_status","ACKNOWLEDGED"); put("server_ack_payload",ack); put("acknowledged_at",now)
        // A blank or null server id leaves any earlier server_entity_id in place instead of
        // overwriting it.
        if(!serverEntityId.isNullOrBlank()) put("server_entity_id",serverEntityId)
        putNull("locked_at"); putNull("locked_by"); putNull("lease_expires_at"); putNull("next_retry_at"); putNull("last_error")
      }, "id=? AND sync_status='SYNCING'", arrayOf(rowId.toString()))
            // The acknowledgement only applies to a row that is still leased; any other state
            // throws, which rolls back the transaction so no audit entry is written for an ack
            // that did not land.
            if (updated != 1) throw IllegalStateException("ACK_STATE_MISMATCH")
            db.insertOrThrow(TABLE_SYNC_AUDIT_LOG, null, ContentValues().apply {
                put("operation_id", opId); put("operation_type", "SYNC"); put("event_type", "SYNC_ACK")
                put("timestamp", now); put("server_response", ack)
                // The details column stays null when no change sequence is given; otherwise it
                // holds a one-key JSON object such as {"change_sequence":42}.
                put("details", changeSequence?.let { JSONObject().put("change_sequence", it).toString() })
                put("status", "ACKNOWLEDGED")
            })
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * The next try is allowed at now + delayMs; a delay of 0 makes the row eligible on the next
     * acquire.
     */
    fun markSyncRetry(rowId: Long, error: String, delayMs: Long) {
        val now = System.currentTimeMillis()
        val db = writableDatabase
        db.update(TABLE_SALE_OUTBOX, ContentValues().apply { put("sync_status","RETRY_PENDING"); put("last_error",error); put("next_retry_at",now+delayMs); putNull("locked_at"); putNull("locked_by"); putNull("lease_expires_at") }, "id=?", arrayOf(rowId.toString()))
    }

    fun markSyncTerminal(rowId: Long, status: String, error: String, serverData: String? = null) {
        // Only these three statuses are accepted; any other value throws IllegalArgumentException
        // before the database is touched.
        require(status in setOf("CONFLICT","REJECTED","DEAD_LETTER"))
        val db = writableDatabase
        db.beginTransaction()
        try {
            val info = db.rawQuery("SELECT operation_id,payload FROM sale_outbox WHERE id=?", arrayOf(rowId.toString()))
                .use { if(it.moveToFirst()) Pair(it.getString(0),it.getString(1)) else throw IllegalStateException("OUTBOX_NOT_FOUND") }
            db.update(TABLE_SALE_OUTBOX, ContentValues().apply { put("sync_status",status); put("last_error",error); putNull("locked_at"); putNull("locked_by"); putNull("lease_expires_at") }, "id=?", arrayOf(rowId.toString()))
            // Each terminal mark adds one UNRESOLVED row holding the local payload, so marking the
            // same outbox row twice records two conflict entries.
            db.insertOrThrow(TABLE_SYNC_CONFLICTS, null, ContentValues().apply {
        put("operation_id",info.first); put("conflict_type",status); put("local_data",info.second); put("server_data",serverData); put("resolution_status","UNRESOLVED"); put("created_at",System.currentTimeMillis())
      })
            db.setTransactionSuccessful()
        } finally { db.endTransaction() }
    }

    /**
     * Newest acknowledgements come first, so when there are more rows than the limit, the oldest
     * ones are left out.
     */
    fun getAcknowledgedForReconciliation(limit: Int = 100): List<ReconcileOperation> = readableDatabase.rawQuery(
        "SELECT id,operation_id,payload_hash,server_entity_id,acknowledged_at FROM sale_outbox WHERE sync_status='ACKNOWLEDGED' ORDER BY acknowledged_at DESC LIMIT ?",
        arrayOf(limit.toString())
    ).use { c -> buildList { while(c.moveToNext()) add(ReconcileOperation(c.getLong(0),c.getString(1),c.getString(2),c.getString(3),c.getLong(4))) } }

    @Deprecated("Offline-first V1 uses explicit atomic commands")
    fun enqueueSyncOperation(operationType: String, payloadJson: String, idempotencyKey: String?, baseRevision: Int?): Long {
        throw UnsupportedOperationException("LEGACY_SYNC_DISABLED")
    }

    /**
     * Only rows with the plain PENDING status are read here. Rows without an operation id use
     * their row id as text instead.
     */
    fun pendingSyncOperations(): List<SyncOutboxItem> =
        readableDatabase.rawQuery("SELECT id, COALESCE(operation_id, CAST(id AS TEXT)), operation_type, payload FROM sale_outbox WHERE sync_status = 'PENDING' ORDER BY created_at ASC", null).use {
            buildList {
                while (it.moveToNext()) {
                    add(SyncOutboxItem(it.getLong(0), it.getString(1), it.getString(2), it.getString(3)))
                }
            }
        }

    fun markConflict(id: Long, message: String) {
        writableDatabase.execSQL("UPDATE sale_outbox SET sync_status = 'CONFLICT', last_error = ? WHERE id = ?", arrayOf(message, id.toString()))
    }

    fun markDeadLetter(id: Long, message: String) {
        writableDatabase.execSQL("UPDATE sale_outbox SET sync_status = 'DEAD_LETTER', last_error = ? WHERE id = ?", arrayOf(message, id.toString()))
    }

    @Throws(JSONException::class)
    fun getRecentSyncErrors(): String {
        val db = readableDatabase
        val jsonArray = org.json.JSONArray()
        // The last 50 DEAD_LETTER or CONFLICT rows, newest first. The status is exported under the
        // key conflict_type.
        val cursor = db.rawQuery("SELECT id, COALESCE(operation_id, CAST(id AS TEXT)), sync_status, payload, last_error, created_at FROM sale_outbox WHERE sync_status IN ('DEAD_LETTER', 'CONFLICT') ORDER BY created_at DESC LIMIT 50", null)
        cursor.use {
            while (it.moveToNext()) {
                val obj = org.json.JSONObject()
                obj.put("row_id", it.getLong(0))
                obj.put("operation_id", it.getString(1))
                obj.put("conflict_type", it.getString(2))
                obj.put("payload", it.getString(3))
                obj.put("server_message", it.getString(4))
                obj.put("timestamp", it.getLong(5))
                jsonArray.put(obj)
            }
        }
        return jsonArray.toString()
    }

    fun markSaleFailure(id: Long, message: String) {
        // This raises attempts and records the error but does not change sync_status or
        // next_retry_at.
        writableDatabase.execSQL("UPDATE sale_outbox SET attempts = attempts + 1, last_error = ? WHERE id = ?", arrayOf(message, id.toString()))
    }

    @Deprecated("Outbox rows are durable financial/sync evidence and must not be deleted")
    fun removeSale(id: Long) {
        throw UnsupportedOperationException("OUTBOX_DELETE_DISABLED")
    }

    fun pruneOldData() {
        // The cutoff is 15 days: 15 * 24 * 60 * 60 * 1000 = 1_296_000_000 ms.
        val twoWeeksAgo = System.currentTimeMillis() - (15L * 24 * 60 * 60 * 1000)
        // Cache keys containing dashboard or udhar/summary are kept no matter how old they are.
        writableDatabase.delete(TABLE_CACHE_STORE, "cached_at < ? AND cache_key NOT LIKE '%dashboard%' AND cache_key NOT LIKE '%udhar/summary%'", arrayOf(twoWeeksAgo.toString()))
    }

    /**
     * A null status counts as unacknowledged, and so does every status other than ACKNOWLEDGED or
     * SYNCED, including terminal ones. COUNT(*) always returns one row, so the throw guards only
     * against a broken cursor.
     */
    fun unacknowledgedCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM sale_outbox WHERE sync_status IS NULL OR sync_status NOT IN ('ACKNOWLEDGED','SYNCED')",
        null
    ).use { if (it.moveToFirst()) it.getInt(0) else throw IllegalStateException("OUTBOX_STATE_UNKNOWN") }

    /**
     * This counts all three pending spellings, while pendingSyncOperations returns only PENDING,
     * so the two can disagree.
     */
    fun pendingCount(): Int = readableDatabase.rawQuery(
        "SELECT COUNT(*) FROM sale_outbox WHERE sync_status IN ('PENDING', 'LOCAL_PENDING', 'RETRY_PENDING')",
        null
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else 0 }

    fun logSyncEvent(operationId: String, operationType: String, eventType: String, status: String, details: String? = null, serverResponse: String? = null) {
        val db = writableDatabase
        val values = ContentValues().apply {
            put("operation_id", operationId)
            put("operation_type", operationType)
            put("event_type", eventType)
            put("timestamp", System.currentTimeMillis())
            put("details", details)
            put("server_response", serverResponse)
            put("status", status)
        }
        // insert returns -1 instead of throwing on failure, so a lost audit entry here does not
        // stop the caller.
        db.insert(TABLE_SYNC_AUDIT_LOG, null, values)
    }
}

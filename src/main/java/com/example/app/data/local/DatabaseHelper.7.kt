package com.example.app.data.local

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID

open class DatabaseHelper : SQLiteOpenHelper {
    private fun utcIsoNow(epochMs: Long = System.currentTimeMillis()): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }.format(Date(epochMs))

    private fun nextOutboxSequence(db: SQLiteDatabase): Long =
        db.rawQuery("SELECT COALESCE(MAX(sequence_no), 0) + 1 FROM sale_outbox", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getLong(0) else 1L
        }

    private fun pendingDependencyForEntity(
        db: SQLiteDatabase,
        operationType: String,
        entityId: String
    ): String? = db.rawQuery(
        "SELECT operation_id FROM sale_outbox WHERE operation_type = ? AND entity_id = ? AND sync_status != 'ACKNOWLEDGED' ORDER BY id DESC LIMIT 1",
        arrayOf(operationType, entityId)
    ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }

    private fun findExistingOperation(
        db: SQLiteDatabase,
        key: String,
        expectedHash: String,
        operationId: String,
        entityId: String
    ): AtomicCommandResult.DuplicateKey? = db.rawQuery(
        "SELECT id,payload_hash,COALESCE(operation_id,'') FROM sale_outbox WHERE idempotency_key = ? LIMIT 1",
        arrayOf(key)
    ).use { cursor ->
        if (!cursor.moveToFirst()) {
            null
        } else {
            val hash = cursor.getString(1)
            check(hash == expectedHash) { "HASH_MISMATCH" }
            AtomicCommandResult.DuplicateKey(
                outboxId = cursor.getLong(0),
                operationId = cursor.getString(2).ifBlank { operationId },
                entityId = entityId
            )
        }
    }

    private fun insertAtomicAudit(
        db: SQLiteDatabase,
        operationId: String,
        operationType: String,
        entityId: String,
        hash: String,
        now: Long
    ) {
        db.insertOrThrow(
            "sync_audit_log",
            null,
            ContentValues().apply {
                put("operation_id", operationId)
                put("operation_type", operationType)
                put("event_type", "LOCAL_COMMITTED")
                put("timestamp", now)
                put(
                    "details",
                    JSONObject().put("entity_id", entityId).put("payload_hash", hash).toString()
                )
                putNull("server_response")
                put("status", "LOCAL_COMMITTED")
            }
        )
    }

    private fun insertAtomicOutbox(
        db: SQLiteDatabase,
        operationType: String,
        operationId: String,
        entityType: String,
        entityId: String,
        payload: JSONObject,
        hash: String,
        now: Long,
        dependsOn: String? = null,
        tombstone: Boolean = false,
        invoiceUuid: String? = null
    ): Long {
        // The stored payload wraps the business payload with protocol metadata; the operation ID
        // also serves as the idempotency key.
        val syncPayload = JSONObject()
            .put("sync_protocol_version", "v1")
            .put("operation_id", operationId)
            .put("idempotency_key", operationId)
            .put("operation_type", operationType)
            .put("entity_type", entityType)
            .put("entity_id", entityId)
            .put("payload_hash", hash)
            .put("payload", payload)
        return db.insertOrThrow(
            "sale_outbox",
            null,
            ContentValues().apply {
                if (invoiceUuid != null) put("invoice_uuid", invoiceUuid)
                put("operation_type", operationType)
                put("operation_id", operationId)
                put("payload", syncPayload.toString())
                put("payload_hash", hash)
                put("sync_status", "LOCAL_PENDING")
                put("idempotency_key", operationId)
                put("is_tombstone", if (tombstone) 1 else 0)
                // Sequence is MAX+1 read inside the caller's transaction, so rows get increasing
                // numbers in commit order; on an empty outbox the first row gets 1.
                put("sequence_no", nextOutboxSequence(db))
                if (dependsOn != null) put("depends_on_operation_id", dependsOn)
                put("server_entity_id", entityId)
                put("entity_type", entityType)
                put("entity_id", entityId)
                put("sync_protocol_version", "v1")
                put("created_at", now)
            }
        )
    }

    fun createPaymentAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        // A blank or missing id gets a fresh UUID, so a retry without an id is treated as a new
        // payment.
        val entityId = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        val saleId = input.optString("sale_id").ifBlank {
            return AtomicCommandResult.Error("sale_id is required")
        }
        // A missing amount defaults to -1.0, so it fails the positive check below just like zero
        // or a negative value.
        val amount = input.optDouble("amount", -1.0)
        if (amount <= 0.0) return AtomicCommandResult.Error("amount must be > 0")
        val method = input.optString("payment_method", "CASH").ifBlank { "CASH" }
        val operationId = "PAYMENT_CREATED:$entityId"
        // Operation IDs longer than 64 characters are refused before any database work, so an
        // oversized client-supplied id never reaches the outbox.
        if (operationId.length > 64) return AtomicCommandResult.Error("payment id is too long")
        // Copies the input so the caller's object is untouched; client-sent operation and
        // idempotency keys are dropped so they cannot affect the hash, and normalised fields
        // overwrite the raw ones.
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", entityId); put("sale_id", saleId); put("payment_method", method); put("amount", amount)
        }
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        db.beginTransaction()
        return try {
            // The idempotency check runs inside the transaction so a concurrent retry cannot slip
            // in between the lookup and the inserts; a hit commits the empty transaction and
            // returns the earlier outbox row.
            findExistingOperation(db, operationId, hash, operationId, entityId)?.let {
                // A replay under the same operation ID must carry an identical payload hash; a
                // differing hash throws, and the catch below turns it into an Error result instead
                // of a duplicate.
                db.setTransactionSuccessful(); return it
            }
            val total = db.rawQuery(
                "SELECT total_amount FROM sales WHERE id = ? AND is_deleted = 0 LIMIT 1",
                arrayOf(saleId)
            ).use { cursor ->
                if (cursor.moveToFirst()) cursor.getDouble(0) else error("SALE_NOT_FOUND:$saleId")
            }
            db.insertOrThrow(
                "sale_payments",
                null,
                ContentValues().apply {
                    put("id", entityId); put("sale_id", saleId)
                    put("payment_method", method); put("amount", amount)
                }
            )
            // Checkpoints sit between steps; a throw from any of them is caught below and ends the
            // transaction without success, undoing every earlier write.
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_PAYMENT")
            // Summing after the insert includes this payment. Example: total 100.0, earlier
            // payments 60.0, this one 40.0 gives paid 100.0, so the status becomes PAID.
            val paid = db.rawQuery(
                "SELECT COALESCE(SUM(amount),0) FROM sale_payments WHERE sale_id = ?",
                arrayOf(saleId)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
            val updated = db.update(
                "sales",
                ContentValues().apply {
                    // Small tolerance absorbs floating-point rounding in the summed amounts
                    put("payment_status", if (paid + 0.000001 >= total) "PAID" else "PARTIAL")
                },
                "id = ?",
                arrayOf(saleId)
            )
            // Exactly one sales row must change; zero means the sale vanished after the total was
            // read, and the throw rolls back the payment insert.
            check(updated == 1) { "SALE_STATUS_UPDATE_FAILED" }
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_SALE_STATUS")
            insertAtomicAudit(db, operationId, "PAYMENT_CREATED", entityId, hash, now)
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_AUDIT")
            // Links the payment to the newest unacknowledged SALE_CREATED row for this sale, so
            // the sale syncs first; when that sale is already acknowledged or absent, no
            // dependency is recorded.
            val dependency = pendingDependencyForEntity(db, "SALE_CREATED", saleId)
            val outboxId = insertAtomicOutbox(
                db, "PAYMENT_CREATED", operationId, "PAYMENT", entityId, payload,
                hash, now, dependency, invoiceUuid = saleId
            )
            atomicCommandCheckpoint(command = "PAYMENT_CREATED", step = "AFTER_OUTBOX")
            db.setTransactionSuccessful()
            AtomicCommandResult.Success(outboxId, operationId, entityId)
        } catch (e: Exception) {
            // Any exception, including check() failures, becomes an Error result carrying its
            // message; endTransaction then rolls back because success was never marked.
            AtomicCommandResult.Error(e.message ?: "Payment transaction failed")
        } finally {
            db.endTransaction()
        }
    }

    fun createCustomerAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        val entityId = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        // Accepts either name or full_name, and phone_no or phone_number, trimming both before the
        // blank checks.
        val fullName = input.optString("name", input.optString("full_name")).trim()
        val phone = input.optString("phone_no", input.optString("phone_number")).trim()
        if (fullName.isBlank()) return AtomicCommandResult.Error("customer name is required")
        if (phone.isBlank()) return AtomicCommandResult.Error("customer phone is required")
        val operationId = "CUSTOMER_CREATED:$entityId"
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", entityId); put("name", fullName); put("phone_no", phone)
        }
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        db.beginTransaction()
        return try {
            findExistingOperation(db, operationId, hash, operationId, entityId)?.let {
                db.setTransactionSuccessful(); return it
            }
            val conflictingId = db.rawQuery(
                "SELECT id FROM udhar_customers WHERE phone_number = ? AND is_deleted = 0 LIMIT 1",
                arrayOf(phone)
            ).use { cursor -> if (cursor.moveToFirst()) cursor.getString(0) else null }
            // A live customer with the same phone blocks creation unless it is this same ID; the
            // conflicting ID goes into the error message.
            check(conflictingId == null || conflictingId == entityId) { "CUSTOMER_PHONE_EXISTS:$conflictingId" }
            db.insertOrThrow(
                "udhar_customers",
                null,
                ContentValues().apply {
                    put("id", entityId); put("full_name", fullName); put("phone_number", phone)
                    put("address", input.optString("address", ""))
                    put("total_due_amount", 0.0); put("credit_score", 100)
                    put("is_blocked", 0); put("created_at", utcIsoNow(now))
                    put("revision_version", 1); put("is_deleted", 0)
                }
            )
            atomicCommandCheckpoint(command = "CUSTOMER_CREATED", step = "AFTER_CUSTOMER")
            insertAtomicAudit(db, operationId, "CUSTOMER_CREATED", entityId, hash, now)
            val outboxId = insertAtomicOutbox(
                db, "CUSTOMER_CREATED", operationId, "CUSTOMER", entityId, payload,
                hash, now
            )
            atomicCommandCheckpoint(command = "CUSTOMER_CREATED", step = "AFTER_OUTBOX")
            db.setTransactionSuccessful()
            AtomicCommandResult.Success(outboxId, operationId, entityId)
        } catch (e: Exception) {
            AtomicCommandResult.Error(e.message ?: "Customer transaction failed")
        } finally {
            db.endTransaction()
        }
    }

}

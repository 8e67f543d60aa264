package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.UUID

open class DatabaseHelper(
    context: Context, 
    name: String, 
    factory: android.database.sqlite.SQLiteDatabase.CursorFactory?, 
    version: Int
) : SQLiteOpenHelper(context, name, factory, version) {

    private fun normalizeReturnFinancialAction(action: JSONObject?, approvedReturnAmount: Double): ReturnFinancialPlan {
        action ?: throw IllegalArgumentException("FINANCIAL_ACTION_REQUIRED")
        val type = action.optString("type").uppercase(Locale.ROOT)
        val allocations = JSONArray()
        fun add(entryType: String, amount: Double, method: String?) {
            allocations.put(
                JSONObject()
                    .put("type", entryType)
                    .put("amount", amount)
                    .apply { if (method != null) put("method", method) }
            )
        }
        when (type) {
            "REFUND" -> add("REFUND", action.optDouble("amount", -1.0), action.optString("method"))
            "UDHAR_REVERSAL" -> add("UDHAR_REVERSAL", action.optDouble("amount", -1.0), null)
            "NO_REFUND" -> Unit
            "SPLIT" -> {
                // A SPLIT with a missing or empty allocations array is rejected, so a split can
                // never record nothing where NO_REFUND was meant.
                val source = action.optJSONArray("allocations") ?: throw IllegalArgumentException("RETURN_SPLIT_ALLOCATIONS_REQUIRED")
                if (source.length() == 0) throw IllegalArgumentException("RETURN_SPLIT_ALLOCATIONS_REQUIRED")
                for (i in 0 until source.length()) {
                    val item = source.getJSONObject(i)
                    val itemType = item.optString("type").uppercase(Locale.ROOT)
                    when (itemType) {
                        "REFUND" -> add(itemType, item.optDouble("amount", -1.0), item.optString("method"))
                        "UDHAR_REVERSAL" -> add(itemType, item.optDouble("amount", -1.0), null)
                        else -> throw IllegalArgumentException("RETURN_FINANCIAL_ALLOCATION_UNSUPPORTED:$itemType")
                    }
                }
            }
            else -> throw IllegalArgumentException("RETURN_FINANCIAL_ACTION_UNSUPPORTED:$type")
        }
        // Only UDHAR_REVERSAL entries add to the reversal amount, while every allocation adds to
        // the total, so the reversal is always at most the total.
        var total = 0.0
        var reversal = 0.0
        for (i in 0 until allocations.length()) {
            val item = allocations.getJSONObject(i)
            val amount = item.getDouble("amount")
            total += amount
            if (item.getString("type") == "UDHAR_REVERSAL") reversal += amount
        }
        // The 0.01 tolerance absorbs rounding in the summed allocations, so a return of 100.00
        // allows a financial total up to 100.01.
        if (total > approvedReturnAmount + 0.01) {
            throw IllegalStateException("RETURN_FINANCIAL_EXCEEDS_VALUE:return=$approvedReturnAmount financial=$total")
        }
        return ReturnFinancialPlan(
            payload = JSONObject()
                .put("type", type)
                .put("allocations", allocations)
                .put("total_amount", total),
            totalAmount = total,
            udharReversalAmount = reversal
        )
    }

    fun createUdharTransactionAtomically(input: JSONObject): AtomicCommandResult {
        val database = writableDatabase
        val id = input.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val customerId = input.optString("customer_id").takeIf { it.isNotBlank() }
            ?: return AtomicCommandResult.Error("customer_id is required")
        val type = input.optString("type", input.optString("txn_type")).uppercase(Locale.ROOT)
        if (type !in setOf("CREDIT_GIVEN", "PAYMENT_RECEIVED")) {
            return AtomicCommandResult.Error("unsupported udhar type")
        }
        val amount = input.optDouble("amount", input.optDouble("total_paid", -1.0))
        if (amount <= 0.0) return AtomicCommandResult.Error("amount must be > 0")
        val eventType = if (type == "CREDIT_GIVEN") "UDHAR_CREATED" else "UDHAR_PAYMENT"
        // The operation id is built from the event type and the entity id, so resubmitting the
        // same id is treated as a replay rather than a second transaction.
        val operationId = "$eventType:$id"
        val now = System.currentTimeMillis()
        val date = input.optString("date").ifBlank { utcIsoNow(now) }
        // The stored payload drops operation_id and idempotency_key and pins the normalized
        // fields, so two requests that differ only in those keys hash the same and a replay is
        // recognized.
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", id); put("customer_id", customerId); put("type", type); put("amount", amount); put("date", date)
        }
        val hash = payloadHash(payload)
        // Every insert and update below shares this transaction, so an exception anywhere leaves
        // none of the rows written.
        database.beginTransaction()
        try {
            // A replay of an already recorded operation returns the earlier result
            findExistingOperation(database, operationId, hash, operationId, id)?.let {
                // The transaction is still marked successful so that endTransaction commits
                // instead of rolling back an otherwise empty read.
                database.setTransactionSuccessful(); return it
            }
            val currentDue = database.rawQuery(
                "SELECT total_due_amount FROM udhar_customers WHERE id = ? AND is_deleted = 0 LIMIT 1",
                arrayOf(customerId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) throw IllegalStateException("CUSTOMER_NOT_FOUND:$customerId")
                cursor.getDouble(0)
            }
            // The 0.000001 margin lets a payment equal to the due pass despite floating-point
            // rounding, for example due 100.0000004 and payment 100.0000009.
            if (type == "PAYMENT_RECEIVED" && amount > currentDue + 0.000001) {
                throw IllegalStateException("PAYMENT_EXCEEDS_DUE:due=$currentDue")
            }
            // A payment can still come in up to 0.000001 above the due, so the new due is clamped
            // at zero instead of going slightly negative.
            val nextDue = if (type == "CREDIT_GIVEN") currentDue + amount else (currentDue - amount).coerceAtLeast(0.0)
            database.insertOrThrow("udhar_transactions", null, ContentValues().apply {
                put("id", id); put("customer_id", customerId); put("type", type); put("amount", amount)
                put("description", input.optString("description", input.optString("notes", "")))
                put("date", date)
                if (type == "PAYMENT_RECEIVED") put("payment_method", input.optString("payment_method").uppercase(Locale.US))
                put("is_settled", if (nextDue <= 0.000001) 1 else 0)
                put("revision_version", 1); put("session_id", nullableJsonString(input, "session_id"))
            })
            // The checkpoints between writes sit inside the transaction, so anything they throw is
            // caught below and undoes the earlier writes.
            atomicCommandCheckpoint(eventType, "AFTER_TRANSACTION")
            val updated = database.update(
                "udhar_customers",
                ContentValues().apply { put("total_due_amount", nextDue); put("last_transaction_date", date) },
                "id = ?", arrayOf(customerId)
            )
            // Exactly one customer row must change; any other count aborts the transaction, which
            // rolls back the transaction row inserted above.
            if (updated != 1) throw IllegalStateException("CUSTOMER_BALANCE_UPDATE_FAILED")
            database.insertOrThrow("ledger_entries", null, ContentValues().apply {
                put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER")
                put("account_id", customerId); put("amount", amount); put("entry_type", type)
                put("reference_id", id); put("operation_id", operationId); put("created_at", date)
            })
            atomicCommandCheckpoint(eventType, "AFTER_LEDGER")
            insertAtomicAudit(database, operationId, eventType, id, hash, now)
            val outboxId = insertAtomicOutbox(
                database, eventType, operationId, "UDHAR_TRANSACTION", id, payload, hash, now,
                pendingDependencyForEntity(database, "CUSTOMER_CREATED", customerId)
            )
            atomicCommandCheckpoint(eventType, "AFTER_OUTBOX")
            database.setTransactionSuccessful()
            return AtomicCommandResult.Success(
                outboxId, operationId, id, JSONObject().put("new_balance", nextDue)
            )
        } catch (exception: Exception) {
            return AtomicCommandResult.Error(exception.message ?: "Udhar transaction failed")
        } finally {
            // endTransaction always runs, and it commits only when setTransactionSuccessful was
            // reached.
            database.endTransaction()
        }
    }

    fun createExpenseAtomically(input: JSONObject): AtomicCommandResult {
        val database = writableDatabase
        val id = input.optString("id").takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val category = input.optString("category").trim()
        val amount = input.optDouble("amount", -1.0)
        // expense_date falls back to date when absent, and surrounding whitespace is trimmed
        // before the blank check.
        val expenseDate = input.optString("expense_date", input.optString("date")).trim()
        if (category.isBlank()) return AtomicCommandResult.Error("category is required")
        if (amount <= 0.0) return AtomicCommandResult.Error("amount must be > 0")
        if (expenseDate.isBlank()) return AtomicCommandResult.Error("expense_date is required")
        val operationId = "EXPENSE_CREATED:$id"
        val payload = JSONObject(input.toString()).apply {
            remove("operation_id"); remove("idempotency_key")
            put("id", id); put("expense_date", expenseDate); put("category", category); put("amount", amount)
        }
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        database.beginTransaction()
        try {
            findExistingOperation(database, operationId, hash, operationId, id)?.let {
                database.setTransactionSuccessful(); return it
            }
            database.insertOrThrow("expenses", null, ContentValues().apply {
                put("id", id); put("category", category); put("amount", amount)
                put("description", input.optString("description", ""))
                put("date", expenseDate)
                put("session_id", nullableJsonString(input, "session_id"))
                // New expenses start as LOCAL_PENDING and not deleted, for the sync layer to pick
                // up.
                put("sync_status", "LOCAL_PENDING"); put("is_deleted", 0)
            })
            atomicCommandCheckpoint("EXPENSE_CREATED", "AFTER_EXPENSE")
            insertAtomicAudit(database, operationId, "EXPENSE_CREATED", id, hash, now)
            val outboxId = insertAtomicOutbox(
                database, "EXPENSE_CREATED", operationId, "EXPENSE", id, payload, hash, now, null
            )
            atomicCommandCheckpoint("EXPENSE_CREATED", "AFTER_OUTBOX")
            database.setTransactionSuccessful()
            return AtomicCommandResult.Success(outboxId, operationId, id)
        } catch (exception: Exception) {
            return AtomicCommandResult.Error(exception.message ?: "Expense transaction failed")
        } finally {
            database.endTransaction()
        }
    }

    fun deleteExpenseAtomically(input: JSONObject): AtomicCommandResult {
        val database = writableDatabase
        val id = input.optString("id", input.optString("expense_id")).takeIf { it.isNotBlank() }
            ?: return AtomicCommandResult.Error("expense id is required")
        val operationId = "EXPENSE_DELETED:$id"
        // The delete payload holds only the id, so any two delete requests for the same expense
        // hash the same.
        val payload = JSONObject().put("id", id)
        val hash = payloadHash(payload)
        val now = System.currentTimeMillis()
        database.beginTransaction()
        try {
            findExistingOperation(database, operationId, hash, operationId, id)?.let {
                database.setTransactionSuccessful(); return it
            }
            val updated = database.update("expenses", ContentValues().apply {
                put("is_deleted", 1); put("deleted_at", utcIsoNow(now))
                put("sync_status", "LOCAL_PENDING")
            }, "id = ? AND is_deleted = 0", arrayOf(id))
            if (updated != 1) throw IllegalStateException("EXPENSE_NOT_FOUND:$id")
            insertAtomicAudit(database, operationId, "EXPENSE_DELETED", id, hash, now)
            val outboxId = insertAtomicOutbox(
                database, "EXPENSE_DELETED", operationId, "EXPENSE", id, payload, hash, now,
                pendingDependencyForEntity(database, "EXPENSE_CREATED", id), retryable = true
            )
            database.setTransactionSuccessful()
            return AtomicCommandResult.Success(outboxId, operationId, id)
        } catch (exception: Exception) {
            return AtomicCommandResult.Error(exception.message ?: "Expense delete failed")
        } finally {
            database.endTransaction()
        }
    }

}

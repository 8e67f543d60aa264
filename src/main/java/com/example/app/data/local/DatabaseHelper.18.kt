package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID
import org.json.JSONObject

open class DatabaseHelper @JvmOverloads constructor(
    context: Context,
    dbName: String,
    private val expectedStoreId: String,
    dbVersion: Int = DATABASE_VERSION
) : SQLiteOpenHelper(context, dbName, null, dbVersion) {

    companion object

    /**
     * Closes an open register session: computes the expected cash from the session's sales,
     * udhar payments and cash movements, records a new settlement closure revision and marks
     * the session as closed. Returns false when no open session matches [sessionId].
     */
    fun closeRegisterSession(sessionId: String, physicalCashStr: String, closedBy: String?): Boolean {
        val db = writableDatabase
        db.beginTransaction()
        try {
            var businessDate = ""
            var openingCash = 0L
            // A session in NEEDS_RECLOSURE can be closed again; the revision lookup below chains
            // the new closure after the earlier ones.
            db.rawQuery(
                "SELECT business_date, opening_cash FROM register_sessions WHERE session_id = ? AND status IN ('OPEN', 'NEEDS_RECLOSURE')",
                arrayOf(sessionId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    // Returning inside the try still runs endTransaction in finally; no
                    // setTransactionSuccessful has been called, so nothing is committed.
                    return false
                }
                businessDate = cursor.getString(0)
                openingCash = cursor.getLong(1)
            }

            // Sale and udhar amounts are stored in rupees; convert them to paise.
            var cashSales: Long
            // SUM over no matching rows returns one row holding NULL; getDouble reads that as 0,
            // so a session with no sales gives cashSales 0 rather than failing.
            db.rawQuery(
                "SELECT SUM(total_amount) FROM sales WHERE session_id = ? AND is_deleted=0 AND payment_status IN ('COMPLETED','PAID','PARTIAL')",
                arrayOf(sessionId)
            ).use { cursor ->
                cashSales = if (cursor.moveToFirst()) Math.round(cursor.getDouble(0) * 100.0) else 0L
            }

            var udharCollections: Long
            db.rawQuery(
                "SELECT SUM(amount) FROM udhar_transactions WHERE session_id = ? AND type = 'PAYMENT'",
                arrayOf(sessionId)
            ).use { cursor ->
                udharCollections = if (cursor.moveToFirst()) Math.round(cursor.getDouble(0) * 100.0) else 0L
            }

            var movementIn = 0L
            var movementOut = 0L
            db.rawQuery(
                "SELECT direction, SUM(amount) FROM cash_movements WHERE session_id = ? GROUP BY direction",
                arrayOf(sessionId)
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    // Any direction other than "IN" is added to movementOut, and a later such
                    // group overwrites the earlier one instead of adding to it.
                    if (cursor.getString(0) == "IN") {
                        // Movement amounts are read as whole numbers with no times-100 conversion,
                        // unlike sales and udhar amounts.
                        movementIn = cursor.getLong(1)
                        continue
                    }
                    movementOut = cursor.getLong(1)
                }
            }

            val transactionCashIn = cashSales + udharCollections
            // expectedCash is in paise: opening cash, plus sales and udhar payments, plus cash
            // movements in, minus cash movements out. Example: 50000 + 120000 + 2000 - 5000 =
            // 167000.
            val expectedCash = openingCash + transactionCashIn + movementIn - movementOut
            val physicalCash = toPaise(physicalCashStr)
            // A positive discrepancy means more cash was counted than expected, and a negative one
            // means less.
            val discrepancy = physicalCash - expectedCash

            var previousClosureId: String?
            var revision: Int
            // Each closing adds a new revision and never overwrites an older one. The highest
            // existing revision plus one is used, and the new row links back to the previous
            // closure through previous_closure_id.
            db.rawQuery(
                "SELECT closure_id, revision FROM settlement_closures WHERE session_id = ? ORDER BY revision DESC LIMIT 1",
                arrayOf(sessionId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    previousClosureId = cursor.getString(0)
                    revision = cursor.getInt(1) + 1
                } else {
                    revision = 1
                    previousClosureId = null
                }
            }

            val closureId: String = UUID.randomUUID().toString()
            val values = ContentValues().apply {
                put("closure_id", closureId)
                put("session_id", sessionId)
                put("business_date", businessDate)
                put("revision", revision)
                put("previous_closure_id", previousClosureId)
                put("opening_cash", openingCash)
                put("cash_sales", cashSales)
                put("cash_udhar_collections", udharCollections)
                put("cash_refunds", 0L)
                put("cash_expenses", 0L)
                put("transaction_cash_in", transactionCashIn)
                put("transaction_cash_out", 0L)
                put("movement_in", movementIn)
                put("movement_out", movementOut)
                put("expected_cash", expectedCash)
                put("physical_cash", physicalCash)
                put("discrepancy", discrepancy)
                put("transaction_count", 0)
                put("pending_sync_count", 0)
                put("closed_at", System.currentTimeMillis())
                put("closed_by", closedBy)
            }
            // The return value of insert is not checked, so a failed insert still lets the session
            // be marked CLOSED and committed.
            db.insert("settlement_closures", null, values)

            val sessionValues = ContentValues().apply {
                put("status", "CLOSED")
                put("closed_at", System.currentTimeMillis())
            }
            db.update("register_sessions", sessionValues, "session_id = ?", arrayOf(sessionId))
            // The closure row and the session status change commit together, or neither is saved.
            db.setTransactionSuccessful()
            return true
        } finally {
            db.endTransaction()
        }
    }

    // Step hooks for atomic commands; no-op by default.
    protected open fun atomicCommandCheckpoint(command: String, step: String) {
    }

    protected open fun atomicSaleCheckpoint(step: String) {
    }

    @Deprecated("V1 cursor pull is authoritative")
    fun processUdharSyncPayload(jsonPayload: String): Boolean {
        // This always returns false and never reads the payload.
        return false
    }

    /**
     * DuplicateKey carries the id of the row that already exists, so the caller can point at the
     * earlier result.
     */
    sealed class AtomicCommandResult {
        data class DuplicateKey(
            val existingRowId: Long,
            val operationId: String,
            val entityId: String
        ) : AtomicCommandResult()

        data class Error(val message: String) : AtomicCommandResult()

        data class Success(
            val outboxRowId: Long,
            val operationId: String,
            val entityId: String,
            val data: JSONObject = JSONObject()
        ) : AtomicCommandResult()
    }

    sealed class CreateSaleResult {
        data class DuplicateKey(
            val existingRowId: Long,
            val operationId: String
        ) : CreateSaleResult()

        data class Error(val message: String) : CreateSaleResult()

        data class Success(
            val outboxRowId: Long,
            val operationId: String
        ) : CreateSaleResult()
    }
}

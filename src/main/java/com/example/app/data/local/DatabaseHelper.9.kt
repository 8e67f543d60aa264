package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max

open class DatabaseHelper private constructor(private val context: Context, databaseName: String, databaseVersion: Int) :
        SQLiteOpenHelper(context, databaseName, null, databaseVersion) {

    companion object

    private fun addAllocation(array: JSONArray, type: String, amount: Double, method: String?) {
        // Zero or negative amounts are rejected, so every stored allocation is strictly positive.
        require(amount > 0.0) { "RETURN_FINANCIAL_AMOUNT_INVALID" }
        val item = JSONObject().put("type", type).put("amount", amount)
        // A refund must carry one of the listed methods, compared case-insensitively and stored
        // uppercased; any other allocation type ignores method.
        if (type == "REFUND") item.put("method", method?.uppercase()?.takeIf { it in setOf("CASH", "CARD", "UPI", "BANK_TRANSFER", "CHEQUE", "OTHER") } ?: throw IllegalArgumentException("REFUND_METHOD_REQUIRED"))
        array.put(item)
    }

    private fun previouslyReturnedQuantity(db: SQLiteDatabase, saleId: String, saleItemId: String, productId: String): Double =
        db.rawQuery("SELECT payload FROM sale_returns WHERE sale_id = ? ORDER BY created_at, id", arrayOf(saleId)).use { cursor ->
            var total = 0.0
            while (cursor.moveToNext()) {
                // Unparseable payloads or ones with no items array are skipped rather than
                // failing, and they add nothing to the total.
                val payload = runCatching { JSONObject(cursor.getString(0)) }.getOrNull() ?: continue
                val items = payload.optJSONArray("items") ?: continue
                for (i in 0 until items.length()) {
                    val item = items.optJSONObject(i) ?: continue
                    val productKey = item.optString("product_id", item.optString("inventory_id"))
                    // Lines recorded without sale_item_id are matched by product instead, so an
                    // older payload still counts against every sale line of that product.
                    if (item.optString("sale_item_id") == saleItemId || (item.optString("sale_item_id").isBlank() && productKey == productId)) total += item.optDouble("quantity", 0.0)
                }
            }
            total
        }

    fun cancelSaleAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        val saleId = input.optString("sale_id", input.optString("id"))
        if (saleId.isBlank()) return AtomicCommandResult.Error("sale_id is required")
        val operationId = "SALE_CANCELLED:$saleId"
        val now = System.currentTimeMillis()
        val nowIso = utcIsoNow(now)
        db.beginTransaction()
        try {
            val (customerId, lifecycleStatus) = db.rawQuery(
                "SELECT customer_id,lifecycle_status FROM sales WHERE id = ? LIMIT 1", arrayOf(saleId)
            ).use { cursor -> if (!cursor.moveToFirst()) throw IllegalStateException("SALE_NOT_FOUND:$saleId"); Pair(if (cursor.isNull(0)) null else cursor.getString(0), cursor.getString(1) ?: "ACTIVE") }
            // Lines with a null product_id are left out, so they restore no stock and do not
            // appear in the payload.
            val items = JSONArray().also { out -> db.rawQuery("SELECT id,product_id,quantity FROM sale_items WHERE sale_id = ? ORDER BY id", arrayOf(saleId)).use { c -> while (c.moveToNext()) if (!c.isNull(1)) out.put(JSONObject().put("sale_item_id", c.getString(0)).put("inventory_id", c.getString(1)).put("quantity", c.getDouble(2))) } }
            val ledgerDue = if (customerId.isNullOrBlank()) 0.0 else db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM ledger_entries WHERE reference_id = ? AND entry_type = 'CREDIT_GIVEN'", arrayOf(saleId)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            val reversedBefore = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM ledger_entries WHERE operation_id = ? AND entry_type = 'CREDIT_REVERSAL'", arrayOf(operationId)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            val customerBefore = if (customerId.isNullOrBlank()) 0.0 else db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
            // A reversal already booked for this operation takes precedence over the outstanding credit.
            val udharReversal = if (reversedBefore > 0.0) reversedBefore else minOf(ledgerDue, customerBefore)
            // The payload drops operation_id and idempotency_key so that retries carrying
            // different keys hash the same, and it includes the computed items and reversal so the
            // hash reflects what this cancel would do.
            val payload = JSONObject(input.toString()).apply { remove("operation_id"); remove("idempotency_key"); put("sale_id", saleId); put("items", items); if (!customerId.isNullOrBlank()) put("customer_id", customerId); if (udharReversal > 0.0) put("udhar_reversal_amount", udharReversal) }
            val hash = payloadHash(payload)
            val duplicate = findExistingOperation(db, operationId, hash, operationId, saleId)
            // A matching earlier operation is returned before the already-cancelled and returns
            // checks, so a retried cancel succeeds instead of failing with SALE_ALREADY_CANCELLED;
            // the transaction is still committed so the open transaction closes cleanly.
            if (duplicate != null) { db.setTransactionSuccessful(); return duplicate }
            if (lifecycleStatus == "CANCELLED") throw IllegalStateException("SALE_ALREADY_CANCELLED")
            val hasReturns = db.rawQuery("SELECT 1 FROM sale_returns WHERE sale_id = ? LIMIT 1", arrayOf(saleId)).use { it.moveToFirst() }
            // Sales with any return go through the return flow, because stock and credit already
            // adjusted by returns would be reversed twice here.
            check(!hasReturns) { "SALE_HAS_RETURNS_USE_RETURN_FLOW" }
            repeat(items.length()) { index ->
                val item = items.getJSONObject(index); val productId = item.getString("inventory_id"); val quantity = item.getDouble("quantity")
                val stock = db.rawQuery("SELECT stock FROM cached_products WHERE id = ?", arrayOf(productId)).use { if (!it.moveToFirst()) throw IllegalStateException("PRODUCT_NOT_FOUND:$productId"); it.getDouble(0) }
                // Stock is read and written back inside this transaction, so the increment is not
                // split by another write on this connection.
                val stockValues = ContentValues().apply { put("stock", stock + quantity) }
                check(db.update("cached_products", stockValues, "id = ?", arrayOf(productId)) == 1) { "STOCK_REVERSAL_FAILED:$productId" }
                val movement = ContentValues().apply { put("id", UUID.randomUUID().toString()); put("product_id", productId); put("quantity", quantity); put("type", "CANCELLATION"); put("reference_type", "SALE"); put("reference_id", saleId); put("operation_id", operationId); put("created_at", nowIso) }
                db.insertOrThrow("stock_movements", null, movement)
            }
            if (!customerId.isNullOrBlank() && udharReversal > 0.0) {
                val newDue = customerBefore - udharReversal
                // The stored due is clamped at zero, while is_settled uses a small tolerance so
                // floating-point leftovers count as settled.
                val customerValues = ContentValues().apply { put("total_due_amount", max(0.0, newDue)); put("last_transaction_date", nowIso) }
                check(db.update("udhar_customers", customerValues, "id = ?", arrayOf(customerId)) == 1) { "CUSTOMER_REVERSAL_FAILED" }
                // The fixed id makes a second reversal row for the same sale fail on insert if the
                // id is unique.
                db.insertOrThrow("udhar_transactions", null, ContentValues().apply { put("id", "$saleId:cancel-reversal"); put("customer_id", customerId); put("type", "CREDIT_REVERSAL"); put("amount", udharReversal); put("description", "Sale cancellation credit reversal"); put("date", nowIso); put("is_settled", if (newDue <= 0.000001) 1 else 0); put("revision_version", 1) })
                db.insertOrThrow("ledger_entries", null, ContentValues().apply { put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER"); put("account_id", customerId); put("amount", udharReversal); put("entry_type", "CREDIT_REVERSAL"); put("reference_id", saleId); put("operation_id", operationId); put("created_at", nowIso) })
            }
            // Cancelling also soft-deletes the sale, so queries filtering on is_deleted hide it.
            val saleValues = ContentValues().apply { put("lifecycle_status", "CANCELLED"); put("cancelled_at", nowIso); put("is_deleted", 1); put("deleted_at", nowIso) }
            check(db.update("sales", saleValues, "id = ?", arrayOf(saleId)) == 1) { "SALE_CANCEL_FAILED" }
            insertAtomicAudit(db, operationId, "SALE_CANCELLED", saleId, hash, now)
            val outboxId = insertAtomicOutbox(db, "SALE_CANCELLED", operationId, "SALE", saleId, payload, hash, now, pendingDependencyForEntity(db, "SALE_CREATED", saleId), true, saleId)
            db.setTransactionSuccessful(); return AtomicCommandResult.Success(outboxId, operationId, saleId)
        } catch (e: Exception) { return AtomicCommandResult.Error(e.message ?: "Cancel failed") } finally { db.endTransaction() }
    }

}

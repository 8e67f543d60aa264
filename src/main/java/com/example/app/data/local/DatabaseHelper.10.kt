package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import com.example.app.BuildConfig
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import kotlin.math.max

/**
 * Owns the app's local SQLite database. The constructor is private and the helper is built on the
 * application context, so it never holds an Activity.
 */
class DatabaseHelper private constructor(
    context: Context
) : SQLiteOpenHelper(
    context.applicationContext,
    BuildConfig.DATABASE_NAME,
    null,
    BuildConfig.DATABASE_VERSION
) {

    /**
     * Records a sale return in one transaction: stock increase, optional credit reversal, return
     * row, audit and outbox entry. It returns Error rather than throwing; any failure rolls back
     * every write.
     */
    fun createReturnAtomically(input: JSONObject): AtomicCommandResult {
        val db = writableDatabase
        // A blank id gets a fresh UUID, so a retry without an id is a new return and cannot be
        // matched against an earlier attempt.
        val returnId = input.optString("id").ifBlank { UUID.randomUUID().toString() }
        val saleId = input.optString("sale_id").ifBlank {
            return AtomicCommandResult.Error("sale_id is required")
        }
        val requestedItems = input.optJSONArray("items") ?: return AtomicCommandResult.Error("items are required")
        if (requestedItems.length() == 0) return AtomicCommandResult.Error("items are required")
        // Built only from returnId, so resubmitting the same return id reaches the idempotency
        // lookup below instead of adding stock twice.
        val operationId = "SALE_RETURNED:$returnId"
        val now = System.currentTimeMillis()
        val currentIssuedAt = utcIsoNow(now)

        db.beginTransaction()
        try {
            val sale = db.rawQuery(
                "SELECT customer_id,lifecycle_status FROM sales WHERE id = ? LIMIT 1",
                arrayOf(saleId)
            ).use { cursor ->
                if (!cursor.moveToFirst()) throw IllegalStateException("SALE_NOT_FOUND:$saleId")
                Pair(
                    if (cursor.isNull(0)) null else cursor.getString(0),
                    cursor.getString(1) ?: "ACTIVE"
                )
            }

            var returnValue = 0.0
            val normalizedItems = JSONArray()
            for (i in 0 until requestedItems.length()) {
                val item = requestedItems.getJSONObject(i)
                val saleItemId = item.optString("sale_item_id")
                // inventory_id is accepted as an alias for product_id.
                val requestedProductId = item.optString("product_id", item.optString("inventory_id"))
                // The -1.0 default makes a missing or non-numeric quantity fail the check below.
                val quantity = item.optDouble("quantity", -1.0)
                require(quantity > 0.0) { "return quantity must be > 0" }

                data class Returnable(val id: String, val productId: String, val quantity: Double, val price: Double, val total: Double)
                val returnable = mutableListOf<Returnable>()
                db.rawQuery(
                    if (saleItemId.isNotBlank())
                        "SELECT id,product_id,quantity,price,total FROM sale_items WHERE sale_id = ? AND id = ?"
                    else
                        "SELECT id,product_id,quantity,price,total FROM sale_items WHERE sale_id = ? AND product_id = ? ORDER BY id",
                    arrayOf(saleId, if (saleItemId.isNotBlank()) saleItemId else {
                        if (requestedProductId.isBlank()) throw IllegalArgumentException("product_id or sale_item_id required")
                        requestedProductId
                    })
                ).use { cursor ->
                    while (cursor.moveToNext()) returnable += Returnable(
                        cursor.getString(0), cursor.getString(1), cursor.getDouble(2), cursor.getDouble(3), cursor.getDouble(4)
                    )
                }
                if (returnable.isEmpty()) throw IllegalStateException("SALE_ITEM_NOT_FOUND:${saleItemId.ifBlank { requestedProductId }}")
                // Matching by product alone is refused when the sale has that product on more than
                // one line, because the price and remaining quantity differ per line.
                if (saleItemId.isBlank() && returnable.size > 1) {
                    throw IllegalStateException("RETURN_SALE_ITEM_ID_REQUIRED:$requestedProductId")
                }

                val source = returnable.first()
                // Prefer the line's effective unit price (total / quantity) over the listed price
                val unitPrice = if (source.quantity > 0.0 && source.total > 0.0) source.total / source.quantity else source.price
                val lineValue = unitPrice * quantity
                returnValue += lineValue
                normalizedItems.put(
                    JSONObject()
                        .put("sale_item_id", source.id)
                        .put("product_id", source.productId)
                        .put("inventory_id", source.productId)
                        .put("quantity", quantity)
                        .put("unit_return_value", unitPrice)
                        .put("line_return_value", lineValue)
                )
            }

            val financial = normalizeReturnFinancialAction(input.optJSONObject("financial_action"), returnValue)
            // Works on a copy, so the caller's input is left unchanged.
            val payloadJson = JSONObject(input.toString()).apply {
                // Request-specific keys are dropped so the hash covers only the return's content.
                // Retries with different keys then hash the same.
                remove("operation_id"); remove("idempotency_key")
                put("id", returnId); put("sale_id", saleId); put("items", normalizedItems)
                put("return_value", returnValue); put("financial_action", financial.normalized)
                sale.first?.takeIf { it.isNotBlank() }?.let { put("customer_id", it) }
            }
            val hash = payloadHash(payloadJson)
            // Checked before the ACTIVE and remaining-quantity checks. Replaying a return that was
            // already recorded yields its original result instead of failing because the earlier
            // attempt changed those values.
            val existing = findExistingOperation(db, operationId, hash, operationId, returnId)
            // Nothing has been written yet. Committing here only ends the transaction cleanly.
            if (existing != null) { db.setTransactionSuccessful(); return existing }

            if (sale.second != "ACTIVE") throw IllegalStateException("SALE_NOT_ACTIVE:$saleId")

            for (i in 0 until normalizedItems.length()) {
                val item = normalizedItems.getJSONObject(i)
                val saleItemId = item.getString("sale_item_id")
                val productId = item.getString("product_id")
                val quantity = item.getDouble("quantity")
                val saleQuantity = db.rawQuery(
                    "SELECT quantity FROM sale_items WHERE id = ? AND sale_id = ?",
                    arrayOf(saleItemId, saleId)
                ).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        throw IllegalStateException("SALE_ITEM_NOT_FOUND:$saleItemId")
                    }
                    cursor.getDouble(0)
                }
                val previouslyReturned =
                    previouslyReturnedQuantity(db, saleId, saleItemId, productId)
                // previouslyReturned does not yet include this return. A second identical
                // submission is caught by the operation lookup above, not here.
                val remaining = saleQuantity - previouslyReturned
                // The 0.000001 tolerance absorbs floating-point drift from summing fractional
                // quantities, so returning exactly the remainder is allowed.
                if (quantity > remaining + 0.000001) {
                    throw IllegalStateException(
                        "RETURN_EXCEEDS_REMAINING:$saleItemId:" +
                            "available=$remaining"
                    )
                }
            }

            if (financial.udharAmount > 0.0) {
                val customerId = sale.first ?: throw IllegalStateException("UDHAR_REVERSAL_CUSTOMER_REQUIRED")
                // Net credit this sale put on the customer's account: credit given minus credit
                // already reversed, with reference_id being the sale id.
                val originalCredit = db.rawQuery(
                    "SELECT COALESCE(SUM(CASE WHEN entry_type='CREDIT_GIVEN' THEN amount WHEN entry_type='CREDIT_REVERSAL' THEN -amount ELSE 0 END),0) FROM ledger_entries WHERE reference_id = ?",
                    arrayOf(saleId)
                ).use { cursor -> if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0 }
                val currentDue = db.rawQuery(
                    "SELECT total_due_amount FROM udhar_customers WHERE id = ? LIMIT 1",
                    arrayOf(customerId)
                ).use { cursor -> if (!cursor.moveToFirst()) throw IllegalStateException("CUSTOMER_NOT_FOUND:$customerId"); cursor.getDouble(0) }
                // Both limits apply. A reversal may exceed neither what this sale created nor what
                // the customer currently owes.
                if (financial.udharAmount > originalCredit + 0.000001) throw IllegalStateException("UDHAR_REVERSAL_EXCEEDS_SALE_CREDIT:$originalCredit")
                if (financial.udharAmount > currentDue + 0.000001) throw IllegalStateException("UDHAR_REVERSAL_EXCEEDS_CURRENT_DUE:$currentDue")
            }

            for (i in 0 until normalizedItems.length()) {
                val item = normalizedItems.getJSONObject(i)
                val productId = item.getString("product_id")
                val quantity = item.getDouble("quantity")
                val stock = db.rawQuery("SELECT stock FROM cached_products WHERE id = ?", arrayOf(productId)).use { cursor ->
                    if (!cursor.moveToFirst()) throw IllegalStateException("PRODUCT_NOT_FOUND:$productId")
                    cursor.getDouble(0)
                }
                // Stock is read and then written inside the same transaction. An update count
                // other than 1 aborts the whole return.
                if (db.update("cached_products", ContentValues().apply {
                        put("stock", stock + quantity)
                    }, "id = ?", arrayOf(productId)) != 1
                ) {
                    throw IllegalStateException("RETURN_STOCK_FAILED:$productId")
                }
                db.insertOrThrow("stock_movements", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("product_id", productId); put("quantity", quantity)
                    put("type", "RETURN"); put("reference_type", "RETURN"); put("reference_id", returnId)
                    put("operation_id", operationId); put("created_at", currentIssuedAt)
                })
            }

            if (financial.udharAmount > 0.0) {
                // Under the same condition the earlier block already threw when customer_id was
                // null.
                val customerId = sale.first!!
                val current = db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                    cursor.moveToFirst(); cursor.getDouble(0)
                }
                // Clamped so the due amount never goes negative, even if it changed between the
                // two reads.
                val next = max(0.0, current - financial.udharAmount)
                db.update("udhar_customers", ContentValues().apply { put("total_due_amount", next); put("last_transaction_date", currentIssuedAt) }, "id = ?", arrayOf(customerId))
                    .also { if (it != 1) throw IllegalStateException("CUSTOMER_REVERSAL_FAILED") }
                db.insertOrThrow("udhar_transactions", null, ContentValues().apply {
                    // The id is derived from returnId, so a second reversal for the same return
                    // fails the insert.
                    put("id", "$returnId:udhar-reversal"); put("customer_id", customerId); put("type", "CREDIT_REVERSAL")
                    put("amount", financial.udharAmount); put("description", "Sale return credit reversal"); put("date", currentIssuedAt)
                    // Marked settled once the remaining due is effectively zero, within 0.000001.
                    put("is_settled", if (next <= 0.000001) 1 else 0); put("revision_version", 1)
                })
                db.insertOrThrow("ledger_entries", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER"); put("account_id", customerId)
                    // reference_id is the sale id, so the credit query above counts this reversal
                    // for later returns of the same sale.
                    put("amount", financial.udharAmount); put("entry_type", "CREDIT_REVERSAL"); put("reference_id", saleId)
                    put("operation_id", operationId); put("created_at", currentIssuedAt)
                })
            }

            db.insertOrThrow("sale_returns", null, ContentValues().apply {
                put("id", returnId); put("sale_id", saleId); put("payload", payloadJson.toString())
                put("created_at", currentIssuedAt); put("sync_status", "LOCAL_PENDING")
            })
            insertAtomicAudit(db, operationId, "SALE_RETURNED", returnId, hash, now)
            val outboxId = insertAtomicOutbox(
                db, "SALE_RETURNED", operationId, "SALE_RETURN", returnId, payloadJson, hash,
                now, pendingDependencyForEntity(db, "SALE_CREATED", saleId), saleId = saleId
            )
            db.setTransactionSuccessful()
            return AtomicCommandResult.Success(
                outboxId, operationId, returnId,
                JSONObject().put("return_value", returnValue).put("financial_total", financial.totalAmount)
            )
        } catch (e: Exception) {
            // Exceptions from require, the IllegalState checks and insertOrThrow all end up here.
            // Their message codes become the Error text, and the finally block rolls back because
            // the transaction was not marked successful.
            return AtomicCommandResult.Error(e.message ?: "Return failed")
        } finally {
            db.endTransaction()
        }
    }

}

package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.IOException
import java.security.NoSuchAlgorithmException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONException
import org.json.JSONObject

open class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * Validates inputPayload, computes its payload hash, and executes all writes in a single transaction.
     *
     * @return CreateSaleResult indicating local commit success or duplicate replay or failure.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class, JSONException::class)
    fun createSaleAtomically(
        inputPayload: JSONObject
    ): CreateSaleResult {
        val db = writableDatabase

        // ── Early validation (cheap checks done before acquiring the transaction) ──

        val saleId = inputPayload.optString("id").takeIf { it.isNotBlank() }
            ?: return CreateSaleResult.Error("sale id is required")

        // A missing or non-numeric total reads as -1.0 and fails the >= 0 check below. An explicit
        // 0 is accepted.
        val totalAmount = inputPayload.optDouble("total_amount", -1.0)
        if (totalAmount < 0.0) {
            return CreateSaleResult.Error("total_amount is required and must be >= 0")
        }

        val operationId = "SALE_CREATED:$saleId"
        // The key is "SALE_CREATED:" (13 chars) plus the sale id, so ids longer than 51 characters
        // are refused before any write.
        if (operationId.length > 64) {
            return CreateSaleResult.Error("sale id is too long for sync operation identity")
        }
        // operation_id and idempotency_key are stripped from a deep copy so the hash covers only
        // the sale content. Replays that differ only in these keys hash the same, and the caller's
        // object is left unchanged.
        val canonicalPayload = JSONObject(inputPayload.toString())
        canonicalPayload.remove("operation_id")
        canonicalPayload.remove("idempotency_key")
        val payloadHash = payloadHash(canonicalPayload)

        val udharAmount = canonicalPayload.optDouble("udhar_amount", 0.0)
        val customerId = nullableJsonString(canonicalPayload, "customer_id")

        if (udharAmount < 0.0) {
            return CreateSaleResult.Error("udhar_amount must be >= 0")
        }
        if (udharAmount > 0.0 && customerId == null) {
            return CreateSaleResult.Error("customer_id is required when udhar_amount > 0")
        }

        // ── Main transaction ─────────────────────────────────────────────────────────

        db.beginTransaction()
        try {
            // 1. Idempotency check — single query, fail-fast before any write
            val existing = db.rawQuery(
                "SELECT id, payload_hash, COALESCE(operation_id, '') FROM sale_outbox " +
                    "WHERE idempotency_key = ? LIMIT 1",
                arrayOf(operationId)
            ).use { cursor ->
                if (cursor.moveToFirst()) {
                    Triple(cursor.getLong(0), cursor.getString(1), cursor.getString(2))
                } else null
            }
            if (existing != null) {
                // A replay with the same operation id but a different payload hash is rejected, so
                // an edited payload cannot reuse an earlier sale's identity. The transaction is
                // ended without being marked successful; nothing has been written yet, so there is
                // nothing to undo.
                if (existing.second != payloadHash) {
                    return CreateSaleResult.Error("HASH_MISMATCH")
                }
                // A matching replay is treated as already committed. The transaction holds only a
                // read here, and the caller gets the stored outbox row id instead of a new sale.
                db.setTransactionSuccessful()
                return CreateSaleResult.DuplicateKey(
                    existing.first,
                    existing.third.ifBlank { operationId }
                )
            }

            val ts = System.currentTimeMillis()
            val isoFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply {
                timeZone = TimeZone.getTimeZone("UTC")
            }
            // A caller-supplied created_at is kept so replays store the same timestamp. Otherwise
            // the current time is used in UTC ISO-8601 form, for example 2024-01-02T03:04:05.678Z.
            val isoDate = canonicalPayload.optString("created_at").ifBlank { isoFormat.format(Date(ts)) }

            // 2. Insert sale row
            db.insertOrThrow("sales", null, ContentValues().apply {
                put("id", saleId)
                put("bill_no", canonicalPayload.optString("bill_no").ifBlank { null })
                put("customer_id", customerId)
                put("customer_name", nullableJsonString(canonicalPayload, "customer_name"))
                put("total_amount", totalAmount)
                put("discount", canonicalPayload.optDouble("discount", 0.0))
                put("tax", canonicalPayload.optDouble("tax", 0.0))
                put("payment_status", canonicalPayload.optString("payment_status", "PAID"))
                put("sync_status", "PENDING")
                put("created_at", isoDate)
                put("session_id", nullableJsonString(canonicalPayload, "session_id"))
            })
            // These checkpoints mark each completed stage. Whatever atomicSaleCheckpoint does, a
            // throw from it rolls back the whole transaction like any other failure.
            atomicSaleCheckpoint("AFTER_SALE")

            data class StockMutation(
                val productId: String,
                val quantity: Double
            )

            // 3. Insert items + collect stock mutations
            val stockMutations = mutableListOf<StockMutation>()
            val itemsArr = canonicalPayload.optJSONArray("items")
            if (itemsArr != null) {
                for (i in 0 until itemsArr.length()) {
                    val item = itemsArr.getJSONObject(i)
                    // An item without an id gets a random UUID, so such rows get new ids on each
                    // call. Duplicate detection relies on the outbox idempotency key, not on item
                    // ids.
                    val itemId = item.optString("id").ifBlank { UUID.randomUUID().toString() }
                    val pId = nullableJsonString(item, "product_id")
                        ?: throw IllegalArgumentException("MISC_ITEM_UNSUPPORTED: item[$i] has no product_id")
                    val pName = item.optString("product_name").ifBlank {
                        throw IllegalArgumentException("product_name is required for item[$i]")
                    }
                    // Missing quantity or price default to -1.0, so absent values fail the checks
                    // below. Quantity must be strictly positive, while a price of 0 is allowed.
                    val qty = item.optDouble("quantity", -1.0)
                    val price = item.optDouble("price", -1.0)
                    if (qty <= 0.0) throw IllegalArgumentException("quantity must be > 0 for item[$i]")
                    if (price < 0.0) throw IllegalArgumentException("price must be >= 0 for item[$i]")
                    // An explicit total is stored as given. If it is absent, it is price * qty,
                    // for example 2.5 * 4 = 10.0.
                    val total = item.optDouble("total", price * qty)

                    // Verify product exists in cache before inserting item
                    val productExists = db.rawQuery(
                        "SELECT 1 FROM cached_products WHERE id = ? LIMIT 1", arrayOf(pId)
                    ).use { it.moveToFirst() }
                    // Every product is checked before any stock is touched, so a single unknown
                    // product aborts the whole sale.
                    if (!productExists) throw IllegalStateException("PRODUCT_NOT_FOUND:$pId")

                    db.insertOrThrow("sale_items", null, ContentValues().apply {
                        put("id", itemId); put("sale_id", saleId); put("product_id", pId)
                        put("product_name", pName); put("quantity", qty); put("price", price)
                        put("total", total)
                    })
                    stockMutations.add(StockMutation(pId, qty))
                }
            }
            atomicSaleCheckpoint("AFTER_ITEMS")

            // 4. Apply stock mutations — exact affected row check
            for (mut in stockMutations) {
                db.insertOrThrow("stock_movements", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("product_id", mut.productId)
                    put("quantity", -mut.quantity); put("type", "SALE");
                    put("reference_type", "SALE"); put("reference_id", saleId)
                    put("operation_id", operationId)
                    put("created_at", isoDate)
                })
                // Read stock, compute new value, update — fail-fast on missing product
                val stock = db.rawQuery(
                    "SELECT stock FROM cached_products WHERE id = ? LIMIT 1", arrayOf(mut.productId)
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getDouble(0)
                    else throw IllegalStateException("PRODUCT_NOT_FOUND:${mut.productId}")
                }
                val updated = db.update("cached_products",
                    ContentValues().apply { put("stock", stock - mut.quantity) },
                    "id = ?", arrayOf(mut.productId))
                // Any affected row count other than exactly 1 throws, which rolls the sale back.
                // This guards against a missing row or more than one matching row.
                if (updated != 1) {
                    throw IllegalStateException("STOCK_UPDATE_FAILED:${mut.productId}:affected=$updated")
                }
            }
            atomicSaleCheckpoint("AFTER_STOCK")

            // 5. Insert payments
            val paymentsArr = canonicalPayload.optJSONArray("payments")
            if (paymentsArr != null) {
                for (i in 0 until paymentsArr.length()) {
                    val p = paymentsArr.getJSONObject(i)
                    val amt = p.optDouble("amount", -1.0)
                    if (amt < 0.0) throw IllegalArgumentException("payment amount must be >= 0 for payment[$i]")
                    db.insertOrThrow("sale_payments", null, ContentValues().apply {
                        put("id", p.optString("id").ifBlank { UUID.randomUUID().toString() })
                        put("sale_id", saleId)
                        put("payment_method", p.optString("payment_method", "CASH"))
                        put("amount", amt)
                    })
                }
            }
            atomicSaleCheckpoint("AFTER_PAYMENTS")

            // 6. UDHAR mutations + ledger entry (optional)
            if (udharAmount > 0.0) {
                // The non-null assertion is safe because the pre-transaction check rejects
                // udhar_amount > 0 without a customer_id.
                val safeCustId = customerId!!

                // Read current due with fail-fast
                val currentDue = db.rawQuery(
                    "SELECT total_due_amount FROM udhar_customers WHERE id = ? AND is_deleted = 0 LIMIT 1",
                    arrayOf(safeCustId)
                ).use { cursor ->
                    if (cursor.moveToFirst()) cursor.getDouble(0)
                    else throw IllegalStateException("CUSTOMER_NOT_FOUND:$customerId")
                }
                // For example, a current due of 150.0 plus an udhar amount of 50.0 gives a new due
                // of 200.0.
                val newDue = currentDue + udharAmount

                db.insertOrThrow("udhar_transactions", null, ContentValues().apply {
                    // The credit transaction reuses saleId as its primary key, so at most one
                    // udhar entry can exist per sale.
                    put("id", saleId); put("customer_id", safeCustId); put("type", "CREDIT_GIVEN")
                    put("amount", udharAmount); put("description", "POS Udhar sale"); put("date", isoDate)
                    put("is_settled", 0); put("revision_version", 1)
                    put("session_id", nullableJsonString(canonicalPayload, "session_id"))
                })

                // Exact affected row check
                val custUpdated = db.update("udhar_customers",
                    ContentValues().apply { put("total_due_amount", newDue); put("last_transaction_date", isoDate) },
                    "id = ?", arrayOf(safeCustId))
                if (custUpdated != 1) {
                    throw IllegalStateException("CUSTOMER_BALANCE_UPDATE_FAILED:$customerId")
                }

                db.insertOrThrow("ledger_entries", null, ContentValues().apply {
                    put("id", UUID.randomUUID().toString()); put("account_type", "CUSTOMER"); put("account_id", safeCustId)
                    put("amount", udharAmount); put("entry_type", "CREDIT_GIVEN"); put("reference_id", saleId)
                    put("operation_id", operationId); put("created_at", isoDate)
                })
            }

            atomicSaleCheckpoint("AFTER_LEDGER")

            // 7. Audit log
            db.insertOrThrow("sync_audit_log", null, ContentValues().apply {
                put("operation_id", operationId); put("operation_type", "SALE_CREATED")
                put("event_type", "LOCAL_COMMITTED"); put("timestamp", ts)
                put("details", JSONObject().apply {
                    put("sale_id", saleId); put("payload_hash", payloadHash)
                }.toString())
                putNull("server_response"); put("status", "LOCAL_COMMITTED")
            })
            atomicSaleCheckpoint("AFTER_AUDIT")

            // 8. Outbox entry
            val outboxPayload = JSONObject().apply {
                put("sync_protocol_version", "v1")
                put("operation_id", operationId)
                put("idempotency_key", operationId)
                put("operation_type", "SALE_CREATED")
                put("entity_type", "SALE")
                put("entity_id", saleId)
                put("payload_hash", payloadHash)
                put("payload", canonicalPayload)
            }
            // When the customer's own CUSTOMER_CREATED operation is still pending, the sale
            // records it as a dependency so the two can be ordered during sync.
            val dependsOnOperationId = customerId?.let {
                pendingDependencyForEntity(db, "CUSTOMER_CREATED", it)
            }
            // The returned row id becomes the outboxId in Success and in later DuplicateKey
            // replays.
            val outboxId = db.insertOrThrow("sale_outbox", null, ContentValues().apply {
                put("invoice_uuid", saleId)
                put("operation_type", "SALE_CREATED"); put("operation_id", operationId)
                put("payload", outboxPayload.toString())
                put("payload_hash", payloadHash)
                put("sync_status", "LOCAL_PENDING"); put("idempotency_key", operationId)
                // The sequence number is read inside the same transaction as the insert.
                put("is_tombstone", 0); put("sequence_no", nextOutboxSequence(db))
                dependsOnOperationId?.let { put("depends_on_operation_id", it) }
                put("server_entity_id", saleId); put("entity_type", "SALE"); put("entity_id", saleId)
                put("sync_protocol_version", "v1"); put("created_at", ts)
            })
            atomicSaleCheckpoint("AFTER_OUTBOX")

            db.setTransactionSuccessful()
            return CreateSaleResult.Success(outboxId, operationId)

        } catch (e: Exception) {
            Log.e("DatabaseHelper", "createSaleAtomically FAILED — full rollback", e)
            return CreateSaleResult.Error(e.message ?: "Unknown error during atomic sale creation")
        } finally {
            // This runs on every path, including the early returns inside try. It commits only
            // when setTransactionSuccessful was called.
            db.endTransaction()
        }
    }

}

package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.Locale
import kotlin.math.max
import org.json.JSONException
import org.json.JSONObject

/**
 * Opens the local store "vyapar.db" at schema version 21; the SQLiteOpenHelper callbacks key
 * upgrades off that number.
 */
open class DatabaseHelper(ctx: Context) : SQLiteOpenHelper(ctx, "vyapar.db", null, 21) {

    // Applies one remote change event to the local tables, branching on the event type,
    // and records it in the sync audit log.
    @Throws(JSONException::class)
    private fun applyRemoteProjection(db: SQLiteDatabase, type: String, p: JSONObject, operationId: String) {
        when (type) {
            "SALE_CREATED" -> {
                // A sale without an id is dropped before anything is written, including the audit
                // row at the end.
                val saleId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                val createdAt = p.optString("created_at", utcIsoNow())
                val sale = ContentValues().apply {
                    put("id", saleId)
                    // The bill number falls back to "receipt_number" and then to an empty string,
                    // so a payload can use either key name.
                    put("bill_no", p.optString("bill_no", p.optString("receipt_number", "")))
                    put("customer_id", nullableJsonString(p, "customer_id"))
                    put("customer_name", p.optString("customer_name", "Walk-in"))
                    put("total_amount", p.optDouble("total_amount", 0.0))
                    put("discount", p.optDouble("discount", p.optDouble("discount_amount", 0.0)))
                    // When no "tax" key is present, tax is taken as cgst plus sgst. Example: cgst
                    // 9.0 and sgst 9.0 store 18.0.
                    put("tax", p.optDouble("tax", p.optDouble("cgst", 0.0) + p.optDouble("sgst", 0.0)))
                    put("payment_status", p.optString("payment_status", "PAID"))
                    put("created_at", createdAt)
                    put("sync_status", "SYNCED")
                    put("lifecycle_status", "ACTIVE")
                    put("is_deleted", 0)
                }
                // CONFLICT_IGNORE keeps an existing sale row untouched, so a later payload for the
                // same id does not overwrite its totals or status.
                db.insertWithOnConflict("sales", null, sale, SQLiteDatabase.CONFLICT_IGNORE)
                p.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        // Items with neither inventory_id nor product_id are skipped entirely.
                        // They get no sale_item row, no stock change and no movement.
                        val prodId = item.optString("inventory_id", item.optString("product_id")).takeIf { it.isNotBlank() } ?: continue
                        val qty = item.optDouble("quantity", 1.0)
                        val price = item.optDouble("price", item.optDouble("unit_price_snapshot", 0.0))
                        val prodName = item.optString("product_name", item.optString("name", "Remote Product"))
                        // The sale_item and stock update need the product row to exist locally. An
                        // unknown product is created with stock 0, so this sale drives it
                        // negative. Example: qty 3 leaves stock at -3.
                        val productExists = db.rawQuery("SELECT 1 FROM cached_products WHERE id = ?", arrayOf(prodId)).use { cursor ->
                            cursor.moveToFirst()
                        }
                        if (!productExists) {
                            val productValues = ContentValues().apply {
                                put("id", prodId)
                                put("name", prodName)
                                put("sku", item.optString("sku", ""))
                                put("price", price)
                                put("stock", 0.0)
                                put("image", "")
                                put("is_trending", 0)
                                put("category", "")
                                put("buying_price", item.optDouble("purchase_price_snapshot", 0.0))
                                put("revision_version", 1)
                            }
                            // insertOrThrow is safe against duplicates only because of the
                            // existence check just above. It throws if a concurrent writer inserts
                            // the same id in between.
                            db.insertOrThrow("cached_products", null, productValues)
                        }
                        // When no item id is given, one is derived from the sale id and the array
                        // index. Example: "S1:item:0". The same payload then maps to the same row
                        // on replay.
                        val itemId = item.optString("id").takeIf { it.isNotBlank() } ?: "$saleId:item:$i"
                        val saleItem = ContentValues().apply {
                            put("id", itemId)
                            put("sale_id", saleId)
                            put("product_id", prodId)
                            put("product_name", prodName)
                            put("quantity", qty)
                            put("price", price)
                            // Without "total" or "line_total", the line total is price times
                            // quantity. Example: price 25.0 and qty 2.0 give 50.0.
                            put("total", item.optDouble("total", item.optDouble("line_total", price * qty)))
                        }
                        db.insertWithOnConflict("sale_items", null, saleItem, SQLiteDatabase.CONFLICT_IGNORE)
                        // Stock is decremented for every item on each run, while the sale, item
                        // and movement inserts ignore conflicts. Replaying the same event
                        // therefore subtracts stock again even though no new rows appear. Example:
                        // qty 2 applied twice takes stock from 10 to 6.
                        db.execSQL("UPDATE cached_products SET stock = stock - ? WHERE id = ?", arrayOf(qty, prodId))
                        val movement = ContentValues().apply {
                            // Movement ids combine the operation id and the item index, so each
                            // item of one operation gets one movement row that replays do not
                            // duplicate.
                            put("id", "$operationId:$i")
                            put("product_id", prodId)
                            put("quantity", -qty)
                            put("type", "SALE")
                            put("reference_type", "SALE")
                            put("reference_id", saleId)
                            put("operation_id", operationId)
                            put("created_at", createdAt)
                        }
                        db.insertWithOnConflict("stock_movements", null, movement, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                p.optJSONArray("payments")?.let { payments ->
                    for (i in 0 until payments.length()) {
                        val payment = payments.getJSONObject(i)
                        // Payments without ids use "saleId:payment:index", so re-applying the
                        // event does not add duplicate payments.
                        val paymentId = payment.optString("id").takeIf { it.isNotBlank() } ?: "$saleId:payment:$i"
                        val paymentValues = ContentValues().apply {
                            put("id", paymentId)
                            put("sale_id", saleId)
                            put("payment_method", payment.optString("payment_method", payment.optString("payment_mode", "CASH")))
                            put("amount", payment.optDouble("amount", 0.0))
                        }
                        db.insertWithOnConflict("sale_payments", null, paymentValues, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                val udharAmount = p.optDouble("udhar_amount", 0.0)
                val customerId = p.optString("customer_id")
                // Credit bookkeeping runs only for a positive udhar amount with a known customer
                // id. Zero or negative amounts leave the customer tables alone.
                if (udharAmount > 0 && customerId.isNotBlank()) {
                    // NaN marks an absent balance_after, which is different from an explicit
                    // balance of 0.
                    val balanceAfter = p.optDouble("balance_after", Double.NaN)
                    val customerExists = db.rawQuery("SELECT 1 FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                        cursor.moveToFirst()
                    }
                    if (!customerExists) {
                        val customer = ContentValues().apply {
                            put("id", customerId)
                            put("full_name", p.optString("customer_name", "Remote Customer"))
                            put("phone_number", "")
                            // A new customer starts owing balance_after if the server sent it,
                            // otherwise just this sale's udhar amount.
                            put("total_due_amount", if (balanceAfter.isNaN()) udharAmount else balanceAfter)
                            put("credit_score", 100)
                            put("is_blocked", 0)
                            put("created_at", createdAt)
                            put("revision_version", 1)
                            put("is_deleted", 0)
                        }
                        db.insertOrThrow("udhar_customers", null, customer)
                    } else if (!balanceAfter.isNaN()) {
                        val balanceValues = ContentValues().apply {
                            put("total_due_amount", balanceAfter)
                            put("last_transaction_date", createdAt)
                        }
                        db.update("udhar_customers", balanceValues, "id = ?", arrayOf(customerId))
                    }
                    val udhar = ContentValues().apply {
                        // The credit transaction reuses the sale id as both id and server_uuid, so
                        // each sale yields at most one CREDIT_GIVEN row.
                        put("id", saleId)
                        put("customer_id", customerId)
                        put("type", "CREDIT_GIVEN")
                        put("amount", udharAmount)
                        put("description", "Remote POS Udhar sale")
                        put("date", createdAt)
                        put("is_settled", 0)
                        put("server_uuid", saleId)
                        put("revision_version", 1)
                    }
                    db.insertWithOnConflict("udhar_transactions", null, udhar, SQLiteDatabase.CONFLICT_IGNORE)
                    val ledger = ContentValues().apply {
                        // Each operation has one ledger row, with id "$operationId:ledger". This
                        // suffix is shared by every branch that writes a ledger entry.
                        put("id", "$operationId:ledger")
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", udharAmount)
                        put("entry_type", "CREDIT_GIVEN")
                        put("reference_id", saleId)
                        put("operation_id", operationId)
                        put("created_at", createdAt)
                    }
                    db.insertWithOnConflict("ledger_entries", null, ledger, SQLiteDatabase.CONFLICT_IGNORE)
                }
            }
            "SALE_CANCELLED" -> {
                val saleId = p.optString("sale_id").takeIf { it.isNotBlank() } ?: return
                // Cancellation uses the local clock rather than a payload timestamp, so stored
                // times differ between devices that apply the same event.
                val cancelledAt = utcIsoNow()
                p.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val productId = item.optString("inventory_id", item.optString("product_id"))
                        val quantity = item.optDouble("quantity", 0.0)
                        // Items with no product or a non-positive quantity are skipped. Unlike the
                        // sale branch, the quantity here defaults to 0, not 1.
                        if (productId.isBlank() || quantity <= 0.0) continue
                        // This is the same re-apply hazard as the sale decrement: a repeated
                        // cancellation event adds the quantity back each time, while the movement
                        // row with id "$operationId:$i" is inserted only once.
                        db.execSQL("UPDATE cached_products SET stock = stock + ? WHERE id = ?", arrayOf(quantity, productId))
                        val movement = ContentValues().apply {
                            put("id", "$operationId:$i")
                            put("product_id", productId)
                            put("quantity", quantity)
                            put("type", "CANCELLATION")
                            put("reference_type", "SALE")
                            put("reference_id", saleId)
                            put("operation_id", operationId)
                            put("created_at", cancelledAt)
                        }
                        db.insertWithOnConflict("stock_movements", null, movement, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                val customerId = p.optString("customer_id")
                val reversal = p.optDouble("udhar_reversal_amount", 0.0)
                if (customerId.isNotBlank() && reversal > 0.0) {
                    // An unknown customer counts as owing 0, and in that case the update below
                    // matches no rows.
                    val currentDue = db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
                    }
                    // The due is clamped at zero so a reversal can't create a negative balance.
                    // Example: 100 due minus 150 reversal stores 0.
                    val newDue = max(0.0, currentDue - reversal)
                    val customerValues = ContentValues().apply {
                        put("total_due_amount", newDue)
                        put("last_transaction_date", cancelledAt)
                    }
                    db.update("udhar_customers", customerValues, "id = ?", arrayOf(customerId))
                    val udhar = ContentValues().apply {
                        put("id", "$saleId:cancel-reversal")
                        put("customer_id", customerId)
                        put("type", "CREDIT_REVERSAL")
                        put("amount", reversal)
                        put("description", "Remote sale cancellation credit reversal")
                        put("date", cancelledAt)
                        // A tolerance of 1e-6 absorbs floating-point residue when deciding whether
                        // the balance is fully cleared.
                        put("is_settled", if (newDue <= 0.000001) 1 else 0)
                        put("server_uuid", "$saleId:cancel-reversal")
                        put("revision_version", 1)
                    }
                    db.insertWithOnConflict("udhar_transactions", null, udhar, SQLiteDatabase.CONFLICT_IGNORE)
                    val ledger = ContentValues().apply {
                        put("id", "$operationId:ledger")
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", reversal)
                        put("entry_type", "CREDIT_REVERSAL")
                        put("reference_id", saleId)
                        put("operation_id", operationId)
                        put("created_at", cancelledAt)
                    }
                    db.insertWithOnConflict("ledger_entries", null, ledger, SQLiteDatabase.CONFLICT_IGNORE)
                }
                // The sale is soft-deleted rather than removed, so its items and payments remain
                // for history.
                val sale = ContentValues().apply {
                    put("lifecycle_status", "CANCELLED")
                    put("cancelled_at", cancelledAt)
                    put("is_deleted", 1)
                    put("deleted_at", cancelledAt)
                    put("sync_status", "SYNCED")
                }
                db.update("sales", sale, "id = ?", arrayOf(saleId))
            }
            "SALE_RETURNED" -> {
                // A return needs both its own id and the sale id, otherwise nothing is written,
                // including the audit row.
                val returnId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                val saleId = p.optString("sale_id").takeIf { it.isNotBlank() } ?: return
                val returnedAt = p.optString("created_at", utcIsoNow())
                p.optJSONArray("items")?.let { items ->
                    for (i in 0 until items.length()) {
                        val item = items.getJSONObject(i)
                        val productId = item.optString("inventory_id", item.optString("product_id"))
                        val quantity = item.optDouble("quantity", 0.0)
                        if (productId.isBlank() || quantity <= 0.0) continue
                        // A repeated return event restocks each time it is applied. Only the
                        // movement row is deduplicated by its "$operationId:$i" id.
                        db.execSQL("UPDATE cached_products SET stock = stock + ? WHERE id = ?", arrayOf(quantity, productId))
                        val movement = ContentValues().apply {
                            put("id", "$operationId:$i")
                            put("product_id", productId)
                            put("quantity", quantity)
                            put("type", "RETURN")
                            put("reference_type", "RETURN")
                            put("reference_id", returnId)
                            put("operation_id", operationId)
                            put("created_at", returnedAt)
                        }
                        db.insertWithOnConflict("stock_movements", null, movement, SQLiteDatabase.CONFLICT_IGNORE)
                    }
                }
                val financialAction = p.optJSONObject("financial_action")
                var udharReversal = 0.0
                // Only allocations of type UDHAR_REVERSAL count toward the reversal, and they are
                // summed. Entries that are not objects are skipped. Example: 40 plus 10 gives 50.
                financialAction?.optJSONArray("allocations")?.let { allocations ->
                    for (i in 0 until allocations.length()) {
                        val allocation = allocations.optJSONObject(i) ?: continue
                        if (allocation.optString("type") == "UDHAR_REVERSAL") {
                            udharReversal += allocation.optDouble("amount", 0.0)
                        }
                    }
                }
                val customerId = p.optString("customer_id")
                if (udharReversal > 0.0 && customerId.isNotBlank()) {
                    val currentDue = db.rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                        if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
                    }
                    // A server-sent balance_after takes priority over the locally clamped
                    // computation.
                    val updatedDue = p.optDouble("balance_after", max(0.0, currentDue - udharReversal))
                    val customerValues = ContentValues().apply {
                        put("total_due_amount", updatedDue)
                        put("last_transaction_date", returnedAt)
                    }
                    db.update("udhar_customers", customerValues, "id = ?", arrayOf(customerId))
                    val udhar = ContentValues().apply {
                        put("id", "$returnId:udhar-reversal")
                        put("customer_id", customerId)
                        put("type", "CREDIT_REVERSAL")
                        put("amount", udharReversal)
                        put("description", "Remote sale return credit reversal")
                        put("date", returnedAt)
                        put("is_settled", if (updatedDue <= 0.000001) 1 else 0)
                        put("server_uuid", "$returnId:udhar-reversal")
                        put("revision_version", 1)
                    }
                    db.insertWithOnConflict("udhar_transactions", null, udhar, SQLiteDatabase.CONFLICT_IGNORE)
                    val ledger = ContentValues().apply {
                        put("id", "$operationId:ledger")
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", udharReversal)
                        put("entry_type", "CREDIT_REVERSAL")
                        put("reference_id", saleId)
                        put("operation_id", operationId)
                        put("created_at", returnedAt)
                    }
                    db.insertWithOnConflict("ledger_entries", null, ledger, SQLiteDatabase.CONFLICT_IGNORE)
                }
                val returnValues = ContentValues().apply {
                    put("id", returnId)
                    put("sale_id", saleId)
                    // The full payload JSON is stored so the return details are kept as received.
                    put("payload", p.toString())
                    put("created_at", returnedAt)
                    put("sync_status", "SYNCED")
                }
                db.insertWithOnConflict("sale_returns", null, returnValues, SQLiteDatabase.CONFLICT_IGNORE)
            }
            "CUSTOMER_CREATED" -> {
                val customerId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                // CONFLICT_REPLACE rewrites the whole customer row. This resets credit_score and
                // is_blocked and overwrites the due with balance_after, or with 0 if that key is
                // absent.
                db.insertWithOnConflict(
                    "udhar_customers",
                    null,
                    ContentValues().apply {
                        put("id", customerId)
                        put("full_name", p.optString("name", p.optString("full_name", "Unknown")))
                        put("phone_number", p.optString("phone_no", p.optString("phone_number", "")))
                        put("address", p.optString("address", ""))
                        put("total_due_amount", p.optDouble("balance_after", 0.0))
                        put("credit_score", 100)
                        put("is_blocked", 0)
                        put("created_at", p.optString("created_at", utcIsoNow()))
                        put("revision_version", 1)
                        put("is_deleted", 0)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            "PAYMENT_CREATED" -> {
                val paymentId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                val saleId = p.optString("sale_id").takeIf { it.isNotBlank() } ?: return
                db.insertWithOnConflict(
                    "sale_payments",
                    null,
                    ContentValues().apply {
                        put("id", paymentId)
                        put("sale_id", saleId)
                        put("payment_method", p.optString("payment_method", p.optString("payment_mode", "CASH")))
                        put("amount", p.optDouble("amount", 0.0))
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                // Recompute the sale's payment status from all recorded payments
                val saleTotal = db.rawQuery("SELECT total_amount FROM sales WHERE id = ?", arrayOf(saleId)).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
                val paid = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM sale_payments WHERE sale_id = ?", arrayOf(saleId)).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
                // A sale that is missing locally or has a zero total keeps its status, because
                // PAID/PARTIAL is only decided against a positive total.
                if (saleTotal > 0) {
                    val newStatus = when {
                        // The epsilon lets a payment sum such as 99.9999999 against a total of 100
                        // count as PAID.
                        paid + 0.000001 >= saleTotal -> "PAID"
                        else -> "PARTIAL"
                    }
                    db.update("sales", ContentValues().apply { put("payment_status", newStatus) }, "id = ?", arrayOf(saleId))
                }
            }
            "EXPENSE_CREATED" -> {
                val expenseId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                // Expenses are upserted with REPLACE, so a re-sent event overwrites the earlier
                // values and clears any soft-delete.
                db.insertWithOnConflict(
                    "expenses",
                    null,
                    ContentValues().apply {
                        put("id", expenseId)
                        put("category", p.optString("category", "Other"))
                        put("amount", p.optDouble("amount", 0.0))
                        put("description", p.optString("description", ""))
                        put("date", p.optString("expense_date", p.optString("date", utcIsoNow())))
                        put("sync_status", "SYNCED")
                        put("is_deleted", 0)
                    },
                    SQLiteDatabase.CONFLICT_REPLACE
                )
            }
            "EXPENSE_DELETED" -> {
                val expenseId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                db.update(
                    "expenses",
                    ContentValues().apply {
                        put("is_deleted", 1)
                        put("deleted_at", utcIsoNow())
                        put("sync_status", "SYNCED")
                    },
                    "id = ?",
                    arrayOf(expenseId)
                )
            }
            "UDHAR_CREATED", "UDHAR_PAYMENT" -> {
                val recordId = p.optString("id").takeIf { it.isNotBlank() } ?: return
                val customerId = p.optString("customer_id").takeIf { it.isNotBlank() } ?: return
                val entryType = if (type == "UDHAR_CREATED") "CREDIT_GIVEN" else "PAYMENT_RECEIVED"
                // The amount falls back to "total_paid", which covers payment payloads that use
                // that key.
                val amount = p.optDouble("amount", p.optDouble("total_paid", 0.0))
                val date = p.optString("date", utcIsoNow())
                val customerExists = db.rawQuery("SELECT 1 FROM udhar_customers WHERE id = ?", arrayOf(customerId)).use { cursor ->
                    cursor.moveToFirst()
                }
                if (!customerExists) {
                    db.insertOrThrow(
                        "udhar_customers",
                        null,
                        ContentValues().apply {
                            put("id", customerId)
                            put("full_name", p.optString("customer_name", "Remote Customer"))
                            put("phone_number", "")
                            put("total_due_amount", p.optDouble("balance_after", 0.0))
                            put("credit_score", 100)
                            put("is_blocked", 0)
                            put("created_at", date)
                            put("revision_version", 1)
                            put("is_deleted", 0)
                        }
                    )
                }
                db.insertWithOnConflict(
                    "udhar_transactions",
                    null,
                    ContentValues().apply {
                        put("id", recordId)
                        put("customer_id", customerId)
                        put("type", entryType)
                        put("amount", amount)
                        put("description", p.optString("description", p.optString("notes", "")))
                        put("date", date)
                        // The payment method is upper-cased with Locale.US so the result doesn't
                        // depend on device locale rules, such as Turkish dotted i.
                        if (type == "UDHAR_PAYMENT") put("payment_method", p.optString("payment_method").uppercase(Locale.US))
                        // A transaction is marked settled only when balance_after is present and
                        // effectively zero. When it is absent, the transaction stays unsettled.
                        put("is_settled", if (p.has("balance_after") && p.optDouble("balance_after") <= 0.000001) 1 else 0)
                        put("server_uuid", recordId)
                        put("revision_version", 1)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
                if (p.has("balance_after")) {
                    db.update(
                        "udhar_customers",
                        ContentValues().apply {
                            put("total_due_amount", p.optDouble("balance_after"))
                            put("last_transaction_date", date)
                        },
                        "id = ?",
                        arrayOf(customerId)
                    )
                }
                db.insertWithOnConflict(
                    "ledger_entries",
                    null,
                    ContentValues().apply {
                        // This branch uses the bare operation id as the ledger id, unlike the sale
                        // branches, which append ":ledger".
                        put("id", operationId)
                        put("account_type", "CUSTOMER")
                        put("account_id", customerId)
                        put("amount", amount)
                        put("entry_type", entryType)
                        put("reference_id", recordId)
                        put("operation_id", operationId)
                        put("created_at", date)
                    },
                    SQLiteDatabase.CONFLICT_IGNORE
                )
            }
        }
        // Every call reaches the audit insert, including unknown types that match no branch. A
        // blank id triggers an early return, though, and that skips it. insertOrThrow throws on a
        // constraint failure, so an audit row for an operationId that is already logged makes the
        // whole apply fail rather than being silently skipped.
        db.insertOrThrow(
            "sync_audit_log",
            null,
            ContentValues().apply {
                put("operation_id", operationId)
                put("operation_type", type)
                put("event_type", "REMOTE_APPLIED")
                put("timestamp", System.currentTimeMillis())
                put("status", "APPLIED")
            }
        )
    }

}

package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneOffset
import org.json.JSONArray
import org.json.JSONObject

class DatabaseHelper(context: Context, name: String, factory: SQLiteDatabase.CursorFactory?, version: Int) : SQLiteOpenHelper(context, name, factory, version) {

    companion object

    fun getCustomerInsights(customerId: String, days: Int): String {
        val db = readableDatabase
        // Only the supported window lengths are accepted. Any other value, including zero or
        // negative, falls back to 90 days.
        val window = if (days in listOf(7, 30, 90, 180, 365)) days else 90
        // The window includes today. For example, a window of 7 keeps today plus the 6 days before
        // it. ISO dates compare correctly as strings, so later queries compare this against the
        // first 10 characters of each timestamp.
        val cutoff = LocalDate.now(ZoneOffset.UTC).minusDays((window - 1).toLong()).toString()
        val customer = db.rawQuery(
            "SELECT id,full_name,phone_number,total_due_amount,credit_score,created_at FROM udhar_customers WHERE id=? AND is_deleted=0 LIMIT 1",
            arrayOf(customerId)
        ).use { c -> if (!c.moveToFirst()) return JSONObject().put("error", "CUSTOMER_NOT_FOUND").toString(); JSONObject().apply{put("id",c.getString(0));put("name",c.getString(1));put("phone_no",c.getString(2)?:"");put("outstanding",c.getDouble(3));put("trust_score",c.getInt(4));put("created_at",c.getString(5))} }
        var orders = 0; var spend = 0.0; var first: String? = null; var last: String? = null
        // COALESCE keeps spend at 0 when no sale matches. MIN and MAX of ISO timestamps give the
        // earliest and latest visits in the window.
        db.rawQuery("SELECT COUNT(*),COALESCE(SUM(total_amount),0),MIN(created_at),MAX(created_at) FROM sales WHERE customer_id=? AND is_deleted=0 AND substr(created_at,1,10)>=?", arrayOf(customerId, cutoff)).use { c -> if (c.moveToFirst()) { orders=c.getInt(0); spend=c.getDouble(1); first=c.getString(2); last=c.getString(3) } }
        db.rawQuery("SELECT r.payload FROM sale_returns r JOIN sales s ON s.id=r.sale_id WHERE s.customer_id=? AND substr(r.created_at,1,10)>=?", arrayOf(customerId, cutoff)).use { c ->
            while (c.moveToNext()) {
                // Each return lowers spend by its return_value. A payload that is missing or not
                // valid JSON counts as 0, so one bad row does not fail the whole report.
                spend -= try { JSONObject(c.getString(0)).optDouble("return_value", 0.0) } catch (_: Throwable) { 0.0 }
            }
        }
        // Returns can add up to more than the sales in the window, so spend is floored at 0.
        spend = maxOf(0.0, spend)
        val payments = JSONObject()
        // Grouping on UPPER merges method names that differ only in case, such as "upi" and "UPI".
        db.rawQuery("SELECT UPPER(payment_method),COUNT(*),COALESCE(SUM(amount),0) FROM sale_payments p JOIN sales s ON s.id=p.sale_id WHERE s.customer_id=? AND s.is_deleted=0 AND substr(s.created_at,1,10)>=? GROUP BY UPPER(payment_method)", arrayOf(customerId, cutoff)).use { c -> while (c.moveToNext()) payments.put(c.getString(0) ?: "UNKNOWN", JSONObject().put("count", c.getInt(1)).put("amount", c.getDouble(2))) }
        var creditGiven = 0.0
        var creditSettled = 0.0
        // Only the listed types are counted. Any other type is ignored.
        db.rawQuery("SELECT type,COALESCE(SUM(amount),0) FROM udhar_transactions WHERE customer_id=? AND substr(date,1,10)>=? GROUP BY type", arrayOf(customerId, cutoff)).use { c ->
            while (c.moveToNext()) when (c.getString(0)) {
                "CREDIT_GIVEN" -> creditGiven += c.getDouble(1)
                "PAYMENT_RECEIVED", "PAYMENT_RECEIVED_CASH", "PAYMENT_RECEIVED_UPI", "CREDIT_REVERSAL" ->
                    creditSettled += c.getDouble(1)
            }
        }
        // Mean number of days between visits, spread over the gaps between the period's orders
        val averageGap = try {
            // A gap needs at least two orders. With one order or none the result is null, which is
            // written as JSON null.
            if (orders <= 1 || first.isNullOrBlank() || last.isNullOrBlank()) null else {
                // Example: the first and last orders are 10 days apart and there are 3 orders.
                // That gives 10 / 2 = 5 days. A timestamp without an offset fails to parse, and
                // the catch turns that into null.
                val firstMillis=OffsetDateTime.parse(first!!).toInstant().toEpochMilli(); val lastMillis=OffsetDateTime.parse(last!!).toInstant().toEpochMilli(); maxOf(0L, kotlin.math.round((lastMillis-firstMillis)/86_400_000.0/(orders-1)).toLong())
            }
        } catch (_: Throwable) { null }
        val byMethod = JSONArray(); payments.keys().forEach { key -> byMethod.put(JSONObject().put("method", key).put("count", payments.getJSONObject(key).getInt("count")).put("amount", payments.getJSONObject(key).getDouble("amount"))) }
        return JSONObject().apply {
            put("customer", customer); put("period_days", window)
            // The repayment ratio is capped at 1, because settlements can exceed the credit given.
            // It is null when no credit was given, so there is no divide by zero.
            put("summary", JSONObject().apply { put("orders", orders); put("spend", spend); put("avg_order", if (orders>0) spend/orders else 0.0); put("first_visit", first); put("last_visit", last); put("average_visit_gap_days", averageGap ?: JSONObject.NULL); put("outstanding", customer.optDouble("outstanding", 0.0)); put("credit_given", creditGiven); put("credit_paid_or_reversed", creditSettled); put("repayment_ratio", if (creditGiven > 0.0) minOf(1.0, creditSettled / creditGiven) else JSONObject.NULL) })
            put("payment_mix", byMethod); put("basis", "LOCAL_DEVICE_RECORDS")
        }.toString()
    }

    fun getExpensesDto(): String {
        val expenses = JSONArray()
        readableDatabase.rawQuery("SELECT id,date,category,amount,description,session_id,sync_status FROM expenses WHERE is_deleted=0 ORDER BY date DESC", null).use { c ->
            while (c.moveToNext()) expenses.put(JSONObject().apply { put("id",c.getString(0)); put("expense_date",c.getString(1)); put("date",c.getString(1)); put("category",c.getString(2)); put("amount",c.getDouble(3)); put("description",c.getString(4) ?: ""); put("session_id",c.getString(5)); put("sync_status",c.getString(6)) })
        }
        // There is no paging. Every row is returned, page is always 1 and limit equals the row
        // count.
        return JSONObject().put("expenses", expenses).put("page",1).put("limit",expenses.length()).put("source","sqlite").toString()
    }

    fun getLocalInvoicesDto(): String {
        val arr = JSONArray()
        // Only the 500 newest invoices are returned.
        readableDatabase.rawQuery("SELECT id,bill_no,customer_id,customer_name,total_amount,payment_status,created_at,sync_status,lifecycle_status FROM sales WHERE is_deleted=0 ORDER BY created_at DESC LIMIT 500", null).use { c ->
            while (c.moveToNext()) arr.put(JSONObject().apply { put("id",c.getString(0)); put("bill_no",c.getString(1)); put("customer_id",c.getString(2)); put("customer_name",c.getString(3) ?: "Walk-in"); put("total_amount",c.getDouble(4)); put("payment_status",c.getString(5)); put("created_at",c.getString(6)); put("sync_status",c.getString(7)); put("lifecycle_status",c.getString(8)) })
        }
        return JSONObject().put("invoices", arr).put("source", "sqlite").toString()
    }

    fun getLocalInvoiceDetail(invoiceId: String): String {
        val db = readableDatabase
        val sale = db.rawQuery("SELECT id,bill_no,customer_id,customer_name,total_amount,discount,tax,payment_status,created_at,sync_status,lifecycle_status FROM sales WHERE id=? LIMIT 1", arrayOf(invoiceId)).use { c ->
            if (!c.moveToFirst()) null else JSONObject().apply { put("id",c.getString(0)); put("invoice_id",c.getString(0)); put("bill_no",c.getString(1)); put("receipt_number",c.getString(1)); put("customer_id",c.getString(2)); put("customer_name",c.getString(3) ?: "Walk-in"); put("total_amount",c.getDouble(4)); put("discount",c.getDouble(5)); put("tax",c.getDouble(6)); put("payment_status",c.getString(7)); put("created_at",c.getString(8)); put("sync_status",c.getString(9)); put("lifecycle_status",c.getString(10)) }
        } ?: return JSONObject().put("error", "INVOICE_NOT_FOUND").toString()
        val items = JSONArray()
        db.rawQuery("SELECT id,product_id,product_name,quantity,price,total FROM sale_items WHERE sale_id=?", arrayOf(invoiceId)).use { c -> while (c.moveToNext()) items.put(JSONObject().apply { put("id",c.getString(0)); put("product_id",c.getString(1)); put("product_name",c.getString(2)); put("name",c.getString(2)); put("quantity",c.getDouble(3)); put("price",c.getDouble(4)); put("total",c.getDouble(5)) }) }
        val payments = JSONArray()
        // Every stored payment is reported with status SUCCESS.
        db.rawQuery("SELECT id,payment_method,amount FROM sale_payments WHERE sale_id=?", arrayOf(invoiceId)).use { c -> while (c.moveToNext()) payments.put(JSONObject().apply { put("id",c.getString(0)); put("payment_method",c.getString(1)); put("payment_mode",c.getString(1)); put("amount",c.getDouble(2)); put("payment_status","SUCCESS") }) }
        return sale.apply { put("items", items); put("payments", payments) }.toString()
    }

    fun getSaleOutstanding(invoiceId: String): Double {
        val db = readableDatabase
        // A missing or soft-deleted sale throws IllegalStateException. Callers must handle it.
        val total = db.rawQuery("SELECT total_amount FROM sales WHERE id=? AND is_deleted=0", arrayOf(invoiceId)).use { c -> if (!c.moveToFirst()) error("SALE_NOT_FOUND:$invoiceId"); c.getDouble(0) }
        val paid = db.rawQuery("SELECT COALESCE(SUM(amount),0) FROM sale_payments WHERE sale_id=?", arrayOf(invoiceId)).use { c -> if (c.moveToFirst()) c.getDouble(0) else 0.0 }
        // Overpayment gives 0, never a negative balance.
        return maxOf(0.0, total - paid)
    }

    fun importCustomersSnapshot(arr: JSONArray) {
        val db = writableDatabase
        // The whole snapshot is applied in one transaction. If any insert throws, endTransaction
        // in the finally block rolls everything back.
        db.beginTransaction()
        try {
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that have a blank id, are skipped silently.
                val o = arr.optJSONObject(i) ?: continue
                val id = o.optString("id")
                if (id.isBlank()) continue
                val cv = ContentValues()
                cv.put("id", id)
                // Each field tries its primary key first, then an alternate key, then a default.
                cv.put("full_name", o.optString("full_name", o.optString("name", "Unknown")))
                cv.put("phone_number", o.optString("phone_number", o.optString("phone_no", "")))
                cv.put("address", o.optString("address", ""))
                cv.put("total_due_amount", o.optDouble("total_due_amount", o.optDouble("total_unpaid", 0.0)))
                cv.put("credit_score", o.optInt("credit_score", o.optInt("trust_score", 100)))
                cv.put("local_credit_limit", o.optDouble("local_credit_limit", o.optDouble("credit_limit", 0.0)))
                cv.put("local_notes", o.optString("local_notes", ""))
                cv.put("is_blocked", o.optInt("is_blocked_locally", o.optInt("is_blocked", 0)))
                cv.put("last_transaction_date", o.optString("last_transaction_date", o.optString("last_txn_date", "")))
                cv.put("oldest_pending_date", o.optString("oldest_pending_date", ""))
                cv.put("transactional_updates_enabled", if (o.optBoolean("transactional_updates_enabled", false)) 1 else 0)
                // A missing created_at is filled with the current UTC time, so re-importing the
                // row changes that value.
                cv.put("created_at", o.optString("created_at", utcIsoNow()))
                // Imported rows always restart at revision 1 and come back undeleted.
                cv.put("revision_version", 1)
                cv.put("is_deleted", 0)
                // CONFLICT_REPLACE deletes the existing row and inserts a new one. Any column not
                // set here returns to its default rather than keeping its local value.
                db.insertWithOnConflict("udhar_customers", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun importExpensesSnapshot(arr: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                // client_entity_id takes priority over id, so rows match the ids used locally.
                val id = o.optString("client_entity_id").ifBlank { o.optString("id") }
                if (id.isBlank()) continue
                val cv = ContentValues()
                cv.put("id", id)
                cv.put("date", o.optString("expense_date", o.optString("date", "")))
                cv.put("category", o.optString("category", "Other"))
                cv.put("amount", o.optDouble("amount", 0.0))
                cv.put("description", o.optString("description", ""))
                // Imported expenses are marked SYNCED and no session_id is written.
                cv.put("sync_status", "SYNCED")
                cv.put("is_deleted", 0)
                // Replacing an existing row also clears a local soft delete, because is_deleted is
                // reset to 0.
                db.insertWithOnConflict("expenses", null, cv, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }
}

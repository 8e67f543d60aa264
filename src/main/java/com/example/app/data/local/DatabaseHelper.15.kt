package com.example.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class DatabaseHelper(context: Context) :
    SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    @Deprecated("Use getChangeSequenceWatermark")
    fun getUdharSyncWatermark(): Long = getChangeSequenceWatermark()

    /**
     * Returns a JSON string with the totals for [dateFrom, dateTo] inclusive and a per-day net
     * sales trend.
     */
    fun getDeviceDashboardStats(dateFrom: String, dateTo: String): String {
        val db = readableDatabase
        val totalSales = db.rawQuery("""
            SELECT COALESCE(SUM(MAX(total_amount - COALESCE(tax,0),0)),0), COUNT(id) FROM sales 
            WHERE is_deleted=0 AND lifecycle_status='ACTIVE' AND substr(created_at, 1, 10) BETWEEN ? AND ?
        """.trimIndent(), arrayOf(dateFrom, dateTo)).use {
            if (it.moveToFirst()) Pair(it.getDouble(0), it.getInt(1)) else Pair(0.0, 0)
        }
        val totalReturns = db.rawQuery("SELECT payload FROM sale_returns WHERE substr(created_at,1,10) BETWEEN ? AND ?", arrayOf(dateFrom, dateTo)).use { cursor ->
            var returns = 0.0
            // A payload that fails to parse or lacks return_value counts as 0, so one bad row
            // never aborts the total.
            while (cursor.moveToNext()) returns += runCatching{JSONObject(cursor.getString(0)).optDouble("return_value",0.0)}.getOrNull()?:0.0
            returns
        }
        // Returns are subtracted from pre-tax sales and floored at zero, e.g. 500.0 of sales minus
        // 650.0 of returns reports 0.0, not -150.0.
        val netSales = (totalSales.first - totalReturns).coerceAtLeast(0.0)
        // Collections add sale payments (filtered by the sale's date, not the payment's) to udhar
        // receipts and advance deposits in the same date range.
        val totalCollections = db.rawQuery("""
            SELECT SUM(amount) FROM sale_payments p
            JOIN sales s ON s.id = p.sale_id
            WHERE substr(s.created_at, 1, 10) BETWEEN ? AND ?
        """.trimIndent(), arrayOf(dateFrom, dateTo)).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }.let { pay ->
            db.rawQuery("SELECT SUM(amount) FROM udhar_transactions WHERE type IN ('PAYMENT_RECEIVED_CASH', 'PAYMENT_RECEIVED_UPI', 'PAYMENT_RECEIVED', 'ADVANCE_DEPOSIT') AND substr(date, 1, 10) BETWEEN ? AND ?", arrayOf(dateFrom, dateTo)).use {
                // SUM over no rows gives NULL, which getDouble reads as 0.0, so an empty range
                // adds nothing.
                if (it.moveToFirst()) pay + it.getDouble(0) else pay
            }
        }
        val totalUdharRaw = db.rawQuery("SELECT SUM(total_due_amount) FROM udhar_customers WHERE total_due_amount > 0", null).use { if (it.moveToFirst()) it.getDouble(0) else 0.0 }
        // The query already keeps only positive dues, so abs does not change a non-negative sum.
        val totalUdhar = Math.abs(totalUdharRaw)
        // The dashboard uses a fixed threshold of 10, unlike getLowStockCount, which takes one.
        val lowStockItems = db.rawQuery("SELECT COUNT(*) FROM cached_products WHERE stock < 10", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
        val salesByDate = mutableMapOf<String, Double>()
        db.rawQuery("""
            SELECT substr(created_at,1,10) AS dt, COALESCE(SUM(MAX(total_amount - COALESCE(tax,0),0)),0) FROM sales
            WHERE is_deleted=0 AND lifecycle_status='ACTIVE'
            AND substr(created_at,1,10) BETWEEN ? AND ? GROUP BY dt ORDER BY dt ASC
        """.trimIndent(), arrayOf(dateFrom, dateTo)).use { while (it.moveToNext()) salesByDate[it.getString(0)] = it.getDouble(1) }
        // Per-day returns are taken from their own created_at day, and each day's total is floored
        // at zero after each subtraction; a return on a day with no sales yields an entry of 0.0.
        db.rawQuery("SELECT substr(created_at,1,10) AS dt,payload FROM sale_returns WHERE substr(created_at,1,10) BETWEEN ? AND ? ORDER BY created_at", arrayOf(dateFrom, dateTo)).use { cursor ->
            while (cursor.moveToNext()) { val dt = cursor.getString(0); val amt = runCatching{JSONObject(cursor.getString(1)).optDouble("return_value",0.0)}.getOrNull()?:0.0; salesByDate[dt] = ((salesByDate[dt] ?: 0.0) - amt).coerceAtLeast(0.0) }
        }
        // Dates must be ISO yyyy-MM-dd, because LocalDate.parse rejects other forms and the SQL
        // compares the first 10 characters as text.
        val labels = JSONArray(); val data = JSONArray(); var day = LocalDate.parse(dateFrom); val end = LocalDate.parse(dateTo)
        // Every day in the range gets a label, with 0.0 for days without sales, so labels and
        // salesData always have equal length; if dateFrom is after dateTo both arrays stay empty.
        while (!day.isAfter(end)) { val dt = day.toString(); labels.put(dt); data.put(salesByDate[dt] ?: 0.0); day = day.plusDays(1) }
        return JSONObject().apply { put("success",true); put("stats", JSONObject().apply { put("dailySales",netSales); put("collections",totalCollections); put("dailyOrders",totalSales.second); put("totalUnpaid",totalUdhar); put("lowStockItems",lowStockItems) }); put("trend", JSONObject().apply { put("labels",labels); put("salesData",data) }) }.toString()
    }

    /**
     * Reports row counts and one raw product row; any exception becomes status ERROR with its
     * message instead of propagating.
     */
    fun verifyDatabaseIntegrity(): String {
        val db = readableDatabase
        val obj = JSONObject()
        
        try {
            // 1. Table Counts
            val cp = db.rawQuery("SELECT COUNT(*) FROM cached_products", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            val so = db.rawQuery("SELECT COUNT(*) FROM sale_outbox", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            val cs = db.rawQuery("SELECT COUNT(*) FROM cache_store", null).use { if (it.moveToFirst()) it.getInt(0) else 0 }
            
            obj.put("table_counts", JSONObject().apply {
                put("cached_products", cp)
                put("sale_outbox", so)
                put("cache_store", cs)
            })
            
            // 2. Sample Product Dump
            db.rawQuery("SELECT * FROM cached_products LIMIT 1", null).use { cursor ->
                if (cursor.moveToFirst()) {
                    val sampleProduct = JSONObject()
                    val colCount = cursor.columnCount
                    for (i in 0 until colCount) {
                        // Every column is read as a string, so numbers appear as text and NULL
                        // columns are stored as null.
                        sampleProduct.put(cursor.getColumnName(i), cursor.getString(i))
                    }
                    obj.put("sample_product", sampleProduct)
                } else {
                    obj.put("sample_product", "NO_DATA")
                }
            }
            obj.put("status", "SUCCESS")
        } catch (e: Exception) {
            obj.put("status", "ERROR")
            obj.put("error_message", e.message)
        }
        return obj.toString()
    }

    fun getLowStockCount(threshold: Int): Int {
        // The threshold is bound as text; SQLite compares it with stock under the column's
        // affinity.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM cached_products WHERE stock < ?", arrayOf(threshold.toString())).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun getHighUdharCount(threshold: Double): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM udhar_customers WHERE total_due_amount > ?", arrayOf(threshold.toString())).use {
            return if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    fun getUdharCustomerList(): String {
        val db = readableDatabase
        val arr = JSONArray()
        // Columns are read by position, so this depends on the table's column order matching the
        // fields below.
        db.rawQuery("SELECT * FROM udhar_customers WHERE is_deleted = 0 ORDER BY total_due_amount DESC", null).use { cursor ->
            while (cursor.moveToNext()) {
                val obj = JSONObject()
                obj.put("id", cursor.getString(0))
                obj.put("full_name", cursor.getString(1))
                obj.put("phone_number", cursor.getString(2))
                obj.put("address", cursor.getString(3))
                obj.put("total_due_amount", cursor.getDouble(4))
                obj.put("credit_score", cursor.getInt(5))
                obj.put("is_blocked", cursor.getInt(6))
                obj.put("last_transaction_date", cursor.getString(7))
                obj.put("created_at", cursor.getString(8))
                arr.put(obj)
            }
        }
        return JSONObject().put("customers", arr).toString()
    }

    fun getCustomerTransactions(customerId: String): String {
        val db = readableDatabase
        val arr = JSONArray()
        var customer: JSONObject? = null

        // Fetch customer profile
        db.rawQuery("SELECT id,full_name,phone_number,address,total_due_amount FROM udhar_customers WHERE id=? AND is_deleted=0", arrayOf(customerId)).use { cursor ->
            if (cursor.moveToFirst()) {
                // Stays null when the customer is missing or deleted, and is then sent as JSON
                // null, while the transactions are still queried.
                customer = JSONObject().apply {
                    put("id", cursor.getString(0))
                    put("name", cursor.getString(1))
                    // Name, phone, type, notes and date are emitted under two keys each so either
                    // key name can be read.
                    put("full_name", cursor.getString(1))
                    put("phone_no", cursor.getString(2))
                    put("phone_number", cursor.getString(2))
                    put("address", cursor.getString(3) ?: "")
                    put("total_due_amount", cursor.getDouble(4))
                }
            }
        }

        db.rawQuery("SELECT id,customer_id,type,amount,description,date,is_settled,server_uuid FROM udhar_transactions WHERE customer_id=? ORDER BY date DESC", arrayOf(customerId)).use { cursor ->
            while (cursor.moveToNext()) {
                arr.put(JSONObject().apply {
                    put("id", cursor.getString(0))
                    put("customer_id", cursor.getString(1))
                    put("type", cursor.getString(2))
                    put("txn_type", cursor.getString(2))
                    put("amount", cursor.getDouble(3))
                    put("description", cursor.getString(4) ?: "")
                    put("notes", cursor.getString(4) ?: "")
                    put("date", cursor.getString(5))
                    put("created_at", cursor.getString(5))
                    put("balance_after_txn", JSONObject.NULL)
                    put("receipt_number", JSONObject.NULL)
                    put("invoice_id", JSONObject.NULL)
                    put("is_settled", cursor.getInt(6))
                    put("server_uuid", cursor.getString(7))
                })
            }
        }
        return JSONObject().put("customer", customer ?: JSONObject.NULL).put("transactions", arr).put("source","sqlite").toString()
    }
    fun getCustomerAdvanceBalance(customerId: String): String {
        val db = readableDatabase
        val rows = JSONArray(); var advance = 0.0
        // SELECT * with positional reads assumes the columns are ordered id, customer_id, type,
        // amount, description, date.
        db.rawQuery("SELECT * FROM udhar_transactions WHERE customer_id = ? AND type IN ('ADVANCE_DEPOSIT', 'ADVANCE_USE') ORDER BY date DESC", arrayOf(customerId)).use { c ->
            while (c.moveToNext()) {
                val txnType = c.getString(2); val amt = c.getDouble(3)
                // Balance = deposits minus uses; it is reported floored at zero, e.g. 300
                // deposited and 450 used shows 0.0.
                if (txnType == "ADVANCE_DEPOSIT") advance += amt else if (txnType == "ADVANCE_USE") advance -= amt
                val o = JSONObject()
                o.put("id", c.getString(0))
                o.put("customer_id", c.getString(1))
                o.put("type", if (txnType=="ADVANCE_USE") "advance-use" else "advance")
                o.put("transaction_type", if (txnType=="ADVANCE_USE") "APPLIED_TO_INVOICE" else "DEPOSIT")
                o.put("amount", amt)
                o.put("description", c.getString(4))
                o.put("created_at", c.getString(5))
                o.put("notes", c.getString(4))
                rows.put(o)
            }
        }
        return JSONObject().apply {
            put("available_balance", advance.coerceAtLeast(0.0))
            put("transactions", rows)
        }.toString()
    }
}

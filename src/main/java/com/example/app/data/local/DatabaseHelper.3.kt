package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.example.app.data.remote.Product
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

open class DatabaseHelper(
    context: Context,
    private val expectedStoreId: String
) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * The identity check runs on every open, so a database file bound to another store fails here
     * before any query is run.
     */
    override fun onOpen(db: SQLiteDatabase) {
        super.onOpen(db)
        verifyStoreIdentity(db, expectedStoreId)
    }

    /**
     * Binds the database to a store on first open and refuses to open a
     * database that belongs to a different store.
     */
    private fun verifyStoreIdentity(db: SQLiteDatabase, expectedStoreId: String) {
        val storedId = db.rawQuery("SELECT store_id FROM local_store_identity WHERE id = 1", null).use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0) else null
        }
        // On the first open no identity row exists, so this store claims the database. The fixed
        // id 1 keeps it a single row.
        if (storedId == null) {
            val instanceId = UUID.randomUUID().toString()
            // The timestamp is ISO-8601 in UTC with milliseconds, for example
            // 2024-01-05T09:30:00.000Z.
            val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            format.timeZone = TimeZone.getTimeZone("UTC")
            val createdAt = format.format(Date())
            db.execSQL(
                "INSERT INTO local_store_identity (id, store_id, database_instance_id, created_at) VALUES (?, ?, ?, ?)",
                arrayOf<Any>(1, expectedStoreId, instanceId, createdAt)
            )
            return
        }
        if (storedId != expectedStoreId) {
            // The open is refused rather than rebinding, so data that belongs to another store is
            // never mixed in.
            throw IllegalStateException("STORE_DB_IDENTITY_MISMATCH: Expected $expectedStoreId but found $storedId")
        }
    }

    fun replaceProducts(products: List<Product>) {
        val db = writableDatabase
        // The delete and all the inserts commit together. If any step throws, endTransaction rolls
        // back and the previous cache remains.
        db.beginTransaction()
        try {
            // Only the base columns are written here; the extra columns that upsertProducts fills
            // are left to their table defaults.
            db.delete("cached_products", null, null)
            for (product in products) {
                val values = ContentValues().apply {
                    put("id", product.id)
                    put("name", product.name)
                    put("sku", product.sku)
                    put("price", product.price)
                    put("stock", product.stock)
                    put("image", product.image)
                    put("is_trending", if (product.isTrending) 1 else 0)
                    put("category", product.category)
                }
                db.insert("cached_products", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Inserts or replaces products by id; entries without an id are skipped. */
    fun upsertProducts(jsonArray: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val values = ContentValues().apply {
                    put("id", id)
                    put("name", item.optString("name", "Unknown Product"))
                    // Paired fields fall back on each other: sku uses barcode when absent, and
                    // barcode uses sku. Category and category_name, and stock and stock_quantity,
                    // work the same way.
                    put("sku", item.optString("sku", item.optString("barcode", "")))
                    put("price", item.optDouble("price", 0.0))
                    put("stock", item.optDouble("stock", item.optDouble("stock_quantity", 0.0)))
                    put("image", item.optString("image", ""))
                    put("is_trending", if (item.optBoolean("is_trending", false)) 1 else 0)
                    put("category", item.optString("category", item.optString("category_name", "")))
                    put("barcode", item.optString("barcode", item.optString("sku", "")))
                    put("category_id", item.optString("category_id", ""))
                    put("category_name", item.optString("category_name", item.optString("category", "")))
                    put("variant_name", item.optString("variant_name", ""))
                    put("buying_price", item.optDouble("buying_price", item.optDouble("purchase_price", 0.0)))
                    put("master_product_id", item.optString("master_product_id", ""))
                    // A missing revision_version is stored as 1.
                    put("revision_version", item.optInt("revision_version", 1))
                }
                // CONFLICT_REPLACE swaps in the whole row for an existing id, so columns missing
                // from the JSON fall back to the defaults above rather than keeping their old
                // values.
                db.insertWithOnConflict("cached_products", null, values, SQLiteDatabase.CONFLICT_REPLACE)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Replaces the whole product cache; refused while local operations are still pending. */
    fun replaceProductsSnapshot(jsonArray: JSONArray) {
        // The full cache is wiped below, so the snapshot is refused while pendingCount() is
        // positive, before any write starts.
        if (pendingCount() > 0) {
            throw IllegalStateException("PENDING_LOCAL_OPERATIONS")
        }
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("cached_products", null, null)
            for (i in 0 until jsonArray.length()) {
                val item = jsonArray.optJSONObject(i) ?: continue
                val id = item.optString("id")
                if (id.isBlank()) continue
                val values = ContentValues().apply {
                    put("id", id)
                    put("name", item.optString("name", "Unknown Product"))
                    put("sku", item.optString("sku", item.optString("barcode", "")))
                    put("price", item.optDouble("price", 0.0))
                    put("stock", item.optDouble("stock", item.optDouble("stock_quantity", 0.0)))
                    put("image", item.optString("image", ""))
                    put("is_trending", if (item.optBoolean("is_trending", false)) 1 else 0)
                    put("category", item.optString("category", item.optString("category_name", "")))
                    put("barcode", item.optString("barcode", item.optString("sku", "")))
                    put("category_id", item.optString("category_id", ""))
                    put("category_name", item.optString("category_name", item.optString("category", "")))
                    put("variant_name", item.optString("variant_name", ""))
                    put("buying_price", item.optDouble("buying_price", item.optDouble("purchase_price", 0.0)))
                    put("master_product_id", item.optString("master_product_id", ""))
                    put("revision_version", item.optInt("revision_version", 1))
                }
                // insertOrThrow makes a duplicate id inside one snapshot throw. The transaction
                // then ends without success, so the delete is rolled back and the old cache stays.
                db.insertOrThrow("cached_products", null, values)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun upsertProductSnapshot(product: JSONObject) {
        // A single product goes through the same path as a batch, so a blank id is skipped
        // silently.
        upsertProducts(JSONArray().put(product))
    }

    /** Upserts a product snapshot but keeps the locally cached stock if the product is already cached. */
    @Throws(JSONException::class)
    fun mergeProductSnapshotPreserveStock(product: JSONObject) {
        val id = product.optString("id")
        if (id.isBlank()) return
        val localStock = readableDatabase.rawQuery(
            "SELECT stock FROM cached_products WHERE id = ? LIMIT 1",
            arrayOf(id)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else null
        }
        // The snapshot is copied through its JSON text so putting the local stock never changes
        // the caller's object.
        val merged = JSONObject(product.toString())
        // When the product is not cached yet, the incoming stock is kept as it is.
        if (localStock != null) {
            merged.put("stock", localStock)
        }
        upsertProducts(JSONArray().put(merged))
    }

    fun removeCachedProduct(productId: String): Boolean {
        return writableDatabase.delete("cached_products", "id = ?", arrayOf(productId)) >= 0
    }

    /**
     * Reads cached products ordered by name. A non-blank search query is reduced to
     * alphanumeric words and matched as prefixes against the full-text index.
     */
    @Throws(JSONException::class)
    fun getProducts(limit: Int, offset: Int, searchQuery: String?): JSONArray {
        val db = readableDatabase
        val array = JSONArray()
        // The search path joins the full-text table on rowid, so it only finds products whose
        // rowid also exists in products_fts; the plain path reads cached_products alone.
        val sql = if (!searchQuery.isNullOrBlank())
            "SELECT p.id,p.name,p.sku,p.price,p.stock,p.image,p.is_trending,p.category,p.barcode,p.category_id,p.category_name,p.variant_name,p.buying_price,p.master_product_id FROM cached_products p JOIN products_fts fts ON p.rowid=fts.rowid WHERE products_fts MATCH ? ORDER BY p.name LIMIT ? OFFSET ?"
        else
            "SELECT p.id,p.name,p.sku,p.price,p.stock,p.image,p.is_trending,p.category,p.barcode,p.category_id,p.category_name,p.variant_name,p.buying_price,p.master_product_id FROM cached_products p ORDER BY p.name LIMIT ? OFFSET ?"
        val args = if (!searchQuery.isNullOrBlank()) {
            // Everything except ASCII letters, digits and spaces is stripped before terms are
            // built, so FTS operators and quotes in user input never reach MATCH. For example,
            // "red-bull 250ml!" becomes "redbull 250ml" and then "redbull* 250ml*".
            val cleaned = Regex("[^a-zA-Z0-9 ]").replace(searchQuery, "").trim()
            val terms = Regex("\\s+").split(cleaned).filter { !it.isBlank() }
            // Each term gets a trailing "*" so it matches as a prefix; terms are joined by a
            // space. The argument order must follow the placeholders: match text, then limit, then
            // offset.
            arrayOf(terms.joinToString(" ") { "$it*" }, limit.toString(), offset.toString())
        } else {
            arrayOf(limit.toString(), offset.toString())
        }
        db.rawQuery(sql, args).use { cursor ->
            while (cursor.moveToNext()) {
                val item = JSONObject()
                item.put("id", cursor.getString(0))
                item.put("name", cursor.getString(1))
                item.put("sku", cursor.getString(2) ?: "")
                item.put("price", cursor.getDouble(3))
                item.put("stock", cursor.getDouble(4))
                item.put("image", cursor.getString(5) ?: "")
                item.put("is_trending", cursor.getInt(6) == 1)
                item.put("category", cursor.getString(7) ?: "")
                // Null columns fall back the same way the writers do: barcode falls back to sku,
                // and category_name falls back to category.
                item.put("barcode", cursor.getString(8) ?: cursor.getString(2) ?: "")
                item.put("category_id", cursor.getString(9) ?: "")
                item.put("category_name", cursor.getString(10) ?: cursor.getString(7) ?: "")
                item.put("variant_name", cursor.getString(11) ?: "")
                item.put("buying_price", cursor.getDouble(12))
                item.put("master_product_id", cursor.getString(13) ?: "")
                array.put(item)
            }
        }
        return array
    }

    /** Get all products as DTOs for POS backend. */
    @Throws(JSONException::class)
    fun getPosProductsDto(searchQuery: String? = null): String {
        // The limit of 10000 with offset 0 is the ceiling on how many products one call returns.
        return getProducts(10000, 0, searchQuery).toString()
    }

    /** Get all products as DTOs for admin backend. */
    @Throws(JSONException::class)
    fun getAdminProductsDto(searchQuery: String? = null): String {
        return JSONObject()
            .put("products", getProducts(10000, 0, searchQuery))
            .put("page", 1)
            .put("limit", 10000)
            .put("source", "sqlite")
            .toString()
    }

    /** Get customers for admin backend, with a due and collection summary. */
    @Throws(JSONException::class)
    fun getAdminCustomersDto(): String {
        val db = readableDatabase
        val customers = JSONArray()
        var totalDue = 0.0
        var pendingCustomers = 0
        db.rawQuery(
            "SELECT id,full_name,phone_number,address,total_due_amount,credit_score,\n       local_credit_limit,local_notes,is_blocked,last_transaction_date,\n       oldest_pending_date,transactional_updates_enabled,created_at\n  FROM udhar_customers\n WHERE is_deleted=0\n ORDER BY total_due_amount DESC, full_name",
            null
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val due = cursor.getDouble(4)
                // Only customers with a positive due count toward total_due and pending_customers.
                // Zero or negative dues are still listed.
                if (due > 0.0) {
                    totalDue += due
                    pendingCustomers++
                }
                val customer = JSONObject()
                customer.put("id", cursor.getString(0))
                customer.put("name", cursor.getString(1))
                // Several values are written under two keys (name and full_name, phone_no and
                // phone_number, and so on) so either field name can be read.
                customer.put("full_name", cursor.getString(1))
                customer.put("phone_no", cursor.getString(2) ?: "")
                customer.put("phone_number", cursor.getString(2) ?: "")
                customer.put("address", cursor.getString(3) ?: "")
                customer.put("total_due_amount", due)
                customer.put("total_unpaid", due)
                customer.put("credit_score", cursor.getInt(5))
                customer.put("local_credit_limit", cursor.getDouble(6))
                customer.put("local_notes", cursor.getString(7) ?: "")
                customer.put("is_blocked", cursor.getInt(8))
                customer.put("is_blocked_locally", cursor.getInt(8))
                customer.put("last_transaction_date", cursor.getString(9))
                customer.put("last_txn_date", cursor.getString(9))
                customer.put("oldest_pending_date", cursor.getString(10))
                customer.put("transactional_updates_enabled", cursor.getInt(11) == 1)
                customer.put("created_at", cursor.getString(12))
                customers.put(customer)
            }
        }
        // The month start is taken in UTC as yyyy-MM-01. It is compared with the first ten
        // characters of each date as text, so dates must begin with an ISO date.
        val monthStart = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).toString()
        val collectedThisMonth = db.rawQuery(
            "SELECT COALESCE(SUM(amount),0) FROM udhar_transactions WHERE type IN ('PAYMENT_RECEIVED','PAYMENT_RECEIVED_CASH','PAYMENT_RECEIVED_UPI') AND substr(date,1,10)>=?",
            arrayOf(monthStart)
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.getDouble(0) else 0.0
        }
        return JSONObject()
            .put("success", true)
            .put("customers", customers)
            .put(
                "summary",
                JSONObject()
                    .put("total_due", totalDue)
                    .put("pending_customers", pendingCustomers)
                    .put("total_customers", customers.length())
                    .put("collected_this_month", collectedThisMonth)
            )
            .put("source", "sqlite")
            .toString()
    }
}

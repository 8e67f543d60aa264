package com.example.app.data.local

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.example.app.data.remote.Product

import java.io.IOException
import java.math.BigDecimal
import java.math.MathContext
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

class DatabaseHelper(context: Context) : SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {

    fun importInvoicesSnapshot(invoices: JSONArray) {
        val db = writableDatabase
        db.beginTransaction()
        try {
            for (index in 0 until invoices.length()) {
                val invoice = invoices.optJSONObject(index) ?: continue
                // Falls back to invoice_id; a blank result from both keys means the entry cannot
                // be keyed and is skipped.
                val id = invoice.optString("id", invoice.optString("invoice_id"))
                if (id.isBlank()) continue
                // A sale that has a pending SALE_CREATED outbox entry for this id is skipped, so a
                // server snapshot never overwrites a local sale.
                val hasCanonicalMutation =
                    db.rawQuery(
                        "SELECT 1 FROM sale_outbox " +
                            "WHERE operation_id='SALE_CREATED:' || ? LIMIT 1",
                        arrayOf(id),
                    ).use { it.moveToFirst() }
                if (hasCanonicalMutation) continue
                val values = ContentValues().apply {
                    put("id", id)
                    put("bill_no", invoice.optString("bill_no", invoice.optString("receipt_number", "")))
                    // Missing, JSON null and blank all store SQL NULL instead of the text "null"
                    // or an empty string.
                    put("customer_id", invoice.nullableJsonString("customer_id"))
                    put("customer_name", invoice.optString("customer_name", "Walk-in"))
                    put("total_amount", invoice.optDouble("total_amount", 0.0))
                    put("discount", invoice.optDouble("discount", invoice.optDouble("discount_amount", 0.0)))
                    put("tax", invoice.optDouble("tax", 0.0))
                    put("payment_status", invoice.optString("payment_status", "PAID"))
                    put("created_at", invoice.optString("created_at", utcIsoNow()))
                    put("sync_status", "SYNCED"); put("lifecycle_status", "ACTIVE"); put("is_deleted", 0)
                }
                // Insert first and update only on conflict, so an existing row keeps any columns
                // not set here and new rows get the full set.
                if (db.insertWithOnConflict("sales", null, values, SQLiteDatabase.CONFLICT_IGNORE) == -1L) {
                    db.update("sales", values, "id=?", arrayOf(id))
                }
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun cachedProducts(): List<Product> = readableDatabase.rawQuery(
        "SELECT id,name,sku,price,stock,image,is_trending,category FROM cached_products ORDER BY name", null
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(Product(cursor.getString(0), cursor.getString(1), cursor.getString(2) ?: "", cursor.getDouble(3), cursor.getDouble(4), cursor.getString(5) ?: "", cursor.getInt(6) == 1, cursor.getString(7) ?: "")) }
    }

    fun putCache(key: String, json: String) {
        writableDatabase.insertWithOnConflict("cache_store", null, ContentValues().apply {
            put("cache_key", key); put("data", json); put("cached_at", System.currentTimeMillis())
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getCache(key: String): Pair<String?, Long> {
        return readableDatabase.rawQuery("SELECT data, cached_at FROM cache_store WHERE cache_key = ?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) Pair(c.getString(0), c.getLong(1)) else Pair(null, 0L)
        }
    }

    fun clearCache(key: String) { writableDatabase.delete("cache_store", "cache_key=?", arrayOf(key)) }

    fun getOrAllocateInvoiceNumber(saleId: String, storeCodeRaw: String, deviceCodeRaw: String): String {
        val db = writableDatabase
        // Keeps only A-Z and 0-9, at most 12 characters, with "STORE" when nothing is left; for
        // example "st-01 " becomes "ST01".
        val storeCode = storeCodeRaw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "").take(12).ifBlank { "STORE" }
        val deviceCode = deviceCodeRaw.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]"), "").take(8).ifBlank { "DEVICE" }
        db.beginTransaction()
        try {
            // A sale that already has a number gets it back unchanged, so retries never use up a
            // sequence value.
            val existing = db.rawQuery("SELECT invoice_number FROM invoice_identities WHERE sale_id = ?", arrayOf(saleId)).use { c ->
                if (c.moveToFirst()) c.getString(0) else null
            }
            if (existing != null) {
                db.setTransactionSuccessful()
                return existing
            }
            val scope = "$storeCode:$deviceCode"
            // A scope with no row starts at 1; the stored value is the next number to hand out.
            val nextValue = db.rawQuery("SELECT next_value FROM device_sequences WHERE scope = ?", arrayOf(scope)).use { c ->
                if (c.moveToFirst()) c.getLong(0) else 1L
            }
            val hasSequence = db.rawQuery("SELECT 1 FROM device_sequences WHERE scope = ?", arrayOf(scope)).use { it.moveToFirst() }
            if (hasSequence) {
                val updated = db.update(
                    "device_sequences",
                    ContentValues().apply { put("next_value", nextValue + 1) },
                    "scope = ?",
                    arrayOf(scope),
                )
                // Exactly one row must change; anything else throws and rolls back, so no number
                // is issued without advancing the sequence.
                check(updated == 1) { "INVOICE_SEQUENCE_UPDATE_FAILED:$scope" }
            } else {
                db.insertOrThrow("device_sequences", null, ContentValues().apply {
                    put("scope", scope)
                    put("next_value", nextValue + 1)
                })
            }
            // Zero-padded to six digits, for example "ST01-POS2-000042"; values past 999999 just
            // print wider.
            val number = String.format(Locale.US, "%s-%s-%06d", storeCode, deviceCode, nextValue)
            db.insertOrThrow("invoice_identities", null, ContentValues().apply { put("sale_id", saleId); put("invoice_number", number); put("created_at", System.currentTimeMillis()) })
            db.setTransactionSuccessful()
            return number
        } finally {
            db.endTransaction()
        }
    }

    // Mirrors JavaScript JSON.stringify output, with object keys sorted lexicographically by UTF-16 code unit.
    internal fun canonicalStringify(value: Any?): String = when (value) {
        null, JSONObject.NULL -> "null"
        is JSONObject -> value.keys().asSequence().sortedWith { a, b -> a.compareTo(b) }
            .joinToString(prefix = "{", postfix = "}", separator = ",") {
                "${jsJsonQuote(it)}:${canonicalStringify(value.opt(it))}"
            }
        is JSONArray -> (0 until value.length()).joinToString(prefix = "[", postfix = "]", separator = ",") {
            canonicalStringify(value.opt(it))
        }
        is String -> jsJsonQuote(value)
        is Boolean -> if (value) "true" else "false"
        is Number -> canonicalNumberString(value)
        else -> jsJsonQuote(value.toString())
    }

    // Shortest decimal that round-trips to the same double, plain or exponent form like JavaScript numbers.
    private fun canonicalNumberString(number: Number): String {
        val double = number.toDouble()
        // NaN and infinities have no JSON form and become "null", matching JSON.stringify.
        if (!double.isFinite()) return "null"
        // Catches negative zero as well, which prints as "0" like JavaScript; BigDecimal cannot
        // tell the two zeros apart.
        if (double == 0.0) return "0"
        val raw = BigDecimal(double)
        // Tries 1 to 17 significant digits and keeps the first that converts back to the same
        // double; 17 always suffices for a double, so first() finds a match. Example: 0.1 is
        // stored as 0.1000000000000000055…, and precision 1 already gives 0.1.
        val shortest = (1..17).asSequence().map { precision ->
            raw.round(MathContext(precision, RoundingMode.HALF_EVEN))
        }.first { it.toDouble() == double }.stripTrailingZeros()
        val magnitude = shortest.abs()
        // Plain notation only for magnitudes in [1e-6, 1e21), the same range JavaScript prints
        // without an exponent; outside it, 1e21 becomes "1e+21" in JavaScript but "1e21" here,
        // since BigDecimal omits the plus sign.
        if (magnitude >= BigDecimal("0.000001") && magnitude < BigDecimal("1e21")) {
            return shortest.toPlainString()
        }
        return shortest.toString().replace('E', 'e')
    }

    private fun jsJsonQuote(value: String): String {
        val builder = StringBuilder(value.length + 2)
        builder.append('"')
        var index = 0
        while (index < value.length) {
            when (val char = value[index]) {
                '"' -> builder.append("\\\"")
                '\\' -> builder.append("\\\\")
                '\b' -> builder.append("\\b")
                '\u000c' -> builder.append("\\f")
                '\n' -> builder.append("\\n")
                '\r' -> builder.append("\\r")
                '\t' -> builder.append("\\t")
                else -> when {
                    char.code < 0x20 -> builder.append(String.format(Locale.US, "\\u%04x", char.code))
                    // A valid surrogate pair is copied as is; lone surrogates are escaped.
                    char.isHighSurrogate() && index + 1 < value.length && value[index + 1].isLowSurrogate() -> {
                        builder.append(char).append(value[index + 1])
                        // Skips the low surrogate of a pair already written.
                        index++
                    }
                    char.isHighSurrogate() || char.isLowSurrogate() ->
                        builder.append(String.format(Locale.US, "\\u%04x", char.code))
                    else -> builder.append(char)
                }
            }
            index++
        }
        builder.append('"')
        return builder.toString()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    internal fun payloadHash(payload: JSONObject): String =
        MessageDigest.getInstance("SHA-256").digest(canonicalStringify(payload).toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun JSONObject.nullableJsonString(key: String): String? {
        if (!has(key) || isNull(key)) return null
        return optString(key).takeIf { it.isNotBlank() }
    }

}

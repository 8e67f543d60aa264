package com.example.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class DatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {

    companion object

    // Builds the device settlement report for one business day: it reads the register
    // session, sales, payments, udhar entries, expenses, returns, cancellations and cash
    // movements, and returns them as a JSON document.
    @Throws(JSONException::class)
    fun getDeviceSettlementReport(date: String): String {
            val db = readableDatabase
            var opening = 0.0
            // NONE stays in the report when no register session exists for the date; opening cash
            // then stays at 0.
            var status = "NONE"
            var sessionId: String? = null
            db.rawQuery(
                "SELECT session_id,opening_cash,status FROM register_sessions WHERE business_date=? ORDER BY opened_at DESC LIMIT 1",
                arrayOf(date)
            ).use { c ->
                if (c.moveToFirst()) {
                    // When several sessions share the date, only the one opened last is used.
                    sessionId = c.getString(0)
                    // Money in register_sessions and cash_movements is stored as integer minor
                    // units, so 12550 becomes 125.5; the other tables are read as doubles.
                    opening = c.getLong(1) / 100.0
                    status = c.getString(2) ?: "UNKNOWN"
                }
            }

            // Insertion order keeps the generated UDHAR_GIVEN and SALE_UNRESOLVED rows in the
            // order the query returned the sales.
            val salesById = LinkedHashMap<String, JSONObject>()
            db.rawQuery(
                "SELECT s.id,s.bill_no,s.total_amount,s.payment_status,s.created_at,s.customer_name,c.phone_number,s.sync_status " +
                    "FROM sales s LEFT JOIN udhar_customers c ON s.customer_id=c.id " +
                    "WHERE s.is_deleted=0 AND ${businessDay("s.created_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CREATED:' || s.id)",
                arrayOf(date)
            ).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    salesById[id] = JSONObject().apply {
                        put("id", id)
                        put("bill_no", c.getString(1))
                        put("grossAmount", c.getDouble(2))
                        put("payment_status", c.getString(3) ?: "UNPAID")
                        put("time", c.getString(4))
                        put("customer_name", c.getString(5) ?: "")
                        put("customer_phone", c.getString(6) ?: "")
                        put("sync_status", c.getString(7) ?: "LOCAL_PENDING")
                        put("accountedAmount", 0.0)
                    }
                }
            }

            val txns = JSONArray()
            var cashSales = 0.0; var upiSales = 0.0; var unresolved = 0.0
            var cashUdharCollections = 0.0; var upiUdharCollections = 0.0
            var udharGiven = 0.0; var udharReversals = 0.0; var returns = 0.0; var digitalReturns = 0.0
            var expenses = 0.0; var unresolvedExpenses = 0.0; var cashIn = 0.0; var cashOut = 0.0
            var returnCount = 0; var cancelledSales = 0; var txCount = 0

            // Only payments without a PAYMENT_CREATED outbox entry are taken here and dated by
            // their sale's business day; the query below handles the rest, so the two sets never
            // overlap.
            db.rawQuery("SELECT p.sale_id,p.payment_method,p.amount FROM sale_payments p JOIN sales s ON s.id=p.sale_id WHERE s.is_deleted=0 AND ${businessDay("s.created_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CREATED:' || s.id) AND NOT EXISTS (SELECT 1 FROM sale_outbox later WHERE later.operation_id='PAYMENT_CREATED:' || p.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val method = (c.getString(1) ?: "UNRESOLVED").uppercase(Locale.US)
                    val amount = c.getDouble(2)
                    // Payments whose sale was not loaded above are skipped, so they change neither
                    // totals nor accountedAmount.
                    val sale = salesById[id] ?: continue
                    // The running total per sale feeds the credit and unresolved checks in the
                    // loop over salesById.
                    sale.put("accountedAmount", sale.optDouble("accountedAmount", 0.0) + amount)
                    when (method) {
                        "CASH" -> cashSales += amount
                        "UPI", "CARD", "BANK", "BANK_TRANSFER", "DIGITAL" -> upiSales += amount
                        else -> unresolved += amount
                    }
                    txns.put(JSONObject().apply {
                        put("id", id); put("type", "SALE"); put("bill_no", sale.optString("bill_no"))
                        put("amount", amount); put("method", method); put("time", sale.optString("time"))
                        put("customer_name", sale.optString("customer_name"))
                        put("customer_phone", sale.optString("customer_phone"))
                        put("sync_status", sale.optString("sync_status"))
                        put("grossAmount", sale.optDouble("grossAmount"))
                        put("accountedAmount", amount)
                        put("unresolvedAmount", if (method == "UNRESOLVED") amount else 0.0)
                    })
                    txCount++
                }
            }

            // Payments that have their own PAYMENT_CREATED outbox entry are bucketed by the outbox
            // timestamp's local day, not the sale's day, so a later payment on an old bill lands
            // in the day it was collected; the earlier payments query excludes exactly these rows
            // so none is counted twice.
            db.rawQuery("SELECT p.id,p.sale_id,p.payment_method,p.amount,s.bill_no,s.customer_name,c.phone_number,o.created_at,o.sync_status FROM sale_payments p JOIN sale_outbox o ON o.operation_id='PAYMENT_CREATED:' || p.id LEFT JOIN sales s ON s.id=p.sale_id LEFT JOIN udhar_customers c ON c.id=s.customer_id WHERE date(o.created_at/1000,'unixepoch','localtime')=?", arrayOf(date)).use { c ->
                val utcTime = java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                while (c.moveToNext()) {
                    val method = (c.getString(2) ?: "UNRESOLVED").uppercase(Locale.US)
                    val amount = c.getDouble(3)
                    when (method) { "CASH" -> cashUdharCollections += amount; "UPI","CARD","BANK","BANK_TRANSFER","DIGITAL" -> upiUdharCollections += amount; else -> unresolved += amount }
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0)); put("sale_id", c.getString(1)); put("type", "UDHAR_COLLECTION")
                        put("bill_no", c.getString(4) ?: c.getString(1)); put("amount", amount); put("method", method)
                        put("time", utcTime.format(Date(c.getLong(7)))); put("customer_name", c.getString(5) ?: "")
                        put("customer_phone", c.getString(6) ?: ""); put("sync_status", c.getString(8) ?: "LOCAL_PENDING")
                        put("grossAmount", amount)
                        put("accountedAmount", if (method == "UNRESOLVED") 0.0 else amount)
                        put("unresolvedAmount", if (method == "UNRESOLVED") amount else 0.0)
                    })
                    txCount++
                }
            }

            // Credit recorded in the udhar ledger for a sale, keyed by sale id
            val creditGivenBySale = LinkedHashMap<String, Double>()
            // This query has no date filter, so every sale-linked credit is loaded; only ids
            // present in salesById are read in the loop below.
            db.rawQuery("SELECT t.id,t.amount FROM udhar_transactions t WHERE t.type='CREDIT_GIVEN' AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CREATED:' || t.id)", null).use { c ->
                while (c.moveToNext()) {
                    creditGivenBySale[c.getString(0)] = c.getDouble(1)
                }
            }

            for ((id, sale) in salesById) {
                val saleStatus = sale.optString("payment_status").uppercase(Locale.US)
                val gross = sale.optDouble("grossAmount")
                val accounted = sale.optDouble("accountedAmount")
                // A CREDIT_GIVEN ledger row for the sale takes precedence over the computed
                // shortfall, even when that row is zero; the fallback applies only to UNPAID or
                // PARTIAL sales. Example: gross 500, payments 300, no ledger row, status PARTIAL
                // gives 200 outstanding.
                val outstanding = creditGivenBySale[id] ?: if (saleStatus == "UNPAID" || saleStatus == "PARTIAL") {
                    (gross - accounted).coerceAtLeast(0.0)
                } else 0.0
                // The 0.01 threshold absorbs floating-point rounding left by subtracting summed
                // payment amounts.
                if (outstanding > 0.01) {
                    udharGiven += outstanding
                    txns.put(JSONObject().apply {
                        put("id", id); put("type", "UDHAR_GIVEN"); put("bill_no", sale.optString("bill_no"))
                        put("amount", outstanding); put("method", "CREDIT"); put("time", sale.optString("time"))
                        put("customer_name", sale.optString("customer_name")); put("customer_phone", sale.optString("customer_phone"))
                        put("sync_status", sale.optString("sync_status"))
                    })
                    txCount++
                }
                // A sale marked PAID or COMPLETED whose payments sum to less than its gross has
                // the gap reported as SALE_UNRESOLVED. Example: gross 1000, payments 950 gives 50
                // unresolved.
                if (outstanding <= 0.01 && (saleStatus == "PAID" || saleStatus == "COMPLETED")) {
                    val missing = gross - accounted
                    if (missing > 0.01) {
                        unresolved += missing; txns.put(JSONObject().apply {
                            put("id", id); put("type", "SALE_UNRESOLVED"); put("bill_no", sale.optString("bill_no"))
                            put("amount", missing); put("method", "UNRESOLVED"); put("time", sale.optString("time"))
                            put("customer_name", sale.optString("customer_name")); put("customer_phone", sale.optString("customer_phone"))
                            put("sync_status", sale.optString("sync_status")); put("unresolvedAmount", missing)
                        }); txCount++
                    }
                }
            }

            // NOT EXISTS on sales keeps out credit rows whose id is a sale id; that credit is
            // already reported from the sale loop above, so it would otherwise be counted twice.
            db.rawQuery("SELECT t.id,t.amount,t.date,t.description,c.full_name,c.phone_number,(SELECT o.sync_status FROM sale_outbox o WHERE o.operation_id='UDHAR_CREATED:' || t.id ORDER BY o.id DESC LIMIT 1) FROM udhar_transactions t LEFT JOIN udhar_customers c ON t.customer_id=c.id WHERE ${businessDay("t.date")}=? AND t.type='CREDIT_GIVEN' AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='UDHAR_CREATED:' || t.id) AND NOT EXISTS (SELECT 1 FROM sales s WHERE s.id=t.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val amount = c.getDouble(1)
                    udharGiven += amount
                    txns.put(JSONObject().apply {
                        put("id", id); put("reference_no", id); put("type", "UDHAR_GIVEN")
                        put("amount", amount); put("method", "CREDIT"); put("time", c.getString(2))
                        put("description", c.getString(3) ?: "Manual Udhar")
                        put("customer_name", c.getString(4) ?: ""); put("customer_phone", c.getString(5) ?: "")
                        put("sync_status", c.getString(6))
                    })
                    txCount++
                }
            }

            // Reversal rows created by a cancellation or a return have no UDHAR_PAYMENT outbox
            // entry, so they are admitted when the id minus its ':cancel-reversal' or
            // ':udhar-reversal' suffix matches a SALE_CANCELLED or SALE_RETURNED operation.
            db.rawQuery("SELECT t.id,t.type,t.amount,t.date,c.full_name,c.phone_number,COALESCE((SELECT o.sync_status FROM sale_outbox o WHERE o.operation_id='UDHAR_PAYMENT:' || t.id ORDER BY o.id DESC LIMIT 1),'LOCAL_PENDING'),t.payment_method,(SELECT o.payload FROM sale_outbox o WHERE o.operation_id='UDHAR_PAYMENT:' || t.id ORDER BY o.id DESC LIMIT 1) FROM udhar_transactions t LEFT JOIN udhar_customers c ON t.customer_id=c.id WHERE ${businessDay("t.date")}=? AND t.type IN ('PAYMENT_RECEIVED_CASH','PAYMENT_RECEIVED_UPI','PAYMENT_RECEIVED','ADVANCE_DEPOSIT','CREDIT_REVERSAL') AND (EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='UDHAR_PAYMENT:' || t.id) OR EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CANCELLED:' || substr(t.id,1,length(t.id)-length(':cancel-reversal')) AND t.id LIKE '%:cancel-reversal') OR EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_RETURNED:' || substr(t.id,1,length(t.id)-length(':udhar-reversal')) AND t.id LIKE '%:udhar-reversal'))", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val id = c.getString(0)
                    val type = c.getString(1)
                    val amount = c.getDouble(2)
                    // Falls back to the payment method stored in the outbox payload
                    val payloadMethod = runCatching {
                        JSONObject(c.getString(8) ?: "{}").optJSONObject("payload")?.optString("payment_method") ?: ""
                    }.getOrDefault("")
                    // A blank column counts as missing, so the payload method is used; when both
                    // are missing the method becomes UNRESOLVED.
                    val rawMethod = (c.getString(7)?.takeUnless { it.isBlank() } ?: payloadMethod).uppercase(Locale.US)
                    // Typed cash and UPI payment rows ignore any stored method, and
                    // CREDIT_REVERSAL always maps to CREDIT so it adds to udharReversals instead
                    // of a collection total.
                    val method = when (type) {
                        "PAYMENT_RECEIVED_CASH" -> "CASH"
                        "PAYMENT_RECEIVED_UPI" -> "UPI"
                        "CREDIT_REVERSAL" -> "CREDIT"
                        else -> when (rawMethod) {
                            "ONLINE" -> "UPI"
                            "UPI", "CARD", "BANK", "BANK_TRANSFER", "DIGITAL" -> rawMethod
                            "CASH" -> "CASH"
                            else -> "UNRESOLVED"
                        }
                    }
                    val kind = when (type) {
                        "ADVANCE_DEPOSIT" -> "ADVANCE_DEPOSIT"
                        "CREDIT_REVERSAL" -> "UDHAR_REVERSAL"
                        else -> "UDHAR_COLLECTION"
                    }
                    when (method) {
                        "CASH" -> cashUdharCollections += amount
                        "UPI", "CARD", "BANK", "BANK_TRANSFER", "DIGITAL" -> upiUdharCollections += amount
                        "CREDIT" -> udharReversals += amount
                        else -> unresolved += amount
                    }
                    txns.put(JSONObject().apply {
                        put("id", id); put("reference_no", id); put("type", kind)
                        put("amount", amount); put("method", method); put("time", c.getString(3))
                        put("customer_name", c.getString(4) ?: ""); put("customer_phone", c.getString(5) ?: "")
                        put("sync_status", c.getString(6))
                        put("grossAmount", amount)
                        put("accountedAmount", if (method == "UNRESOLVED") 0.0 else amount)
                        put("unresolvedAmount", if (method == "UNRESOLVED") amount else 0.0)
                    })
                    txCount++
                }
            }

            db.rawQuery("SELECT e.id,e.amount,e.description,e.date,e.sync_status,e.category FROM expenses e WHERE e.is_deleted=0 AND ${businessDay("e.date")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='EXPENSE_CREATED:' || e.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    // No payment method is stored for expenses, so each expense adds to both the
                    // expense totals and the overall unresolved amount.
                    val amount = c.getDouble(1)
                    expenses += amount
                    unresolvedExpenses += amount
                    unresolved += amount
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0)); put("type", "EXPENSE"); put("amount", amount)
                        put("method", "UNRESOLVED"); put("time", c.getString(3))
                        put("description", c.getString(2) ?: "")
                        put("category", c.getString(5) ?: "Other")
                        put("sync_status", c.getString(4) ?: "LOCAL_PENDING")
                        put("unresolvedAmount", amount)
                    })
                    txCount++
                }
            }

            db.rawQuery("SELECT r.id,r.sale_id,r.payload,r.created_at,r.sync_status,s.bill_no,s.customer_name FROM sale_returns r LEFT JOIN sales s ON s.id=r.sale_id WHERE ${businessDay("r.created_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_RETURNED:' || r.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    val returnId = c.getString(0)
                    val saleId = c.getString(1)
                    val payload = runCatching { JSONObject(c.getString(2)) }.getOrDefault(JSONObject())
                    val time = c.getString(3)
                    val syncStatus = c.getString(4) ?: "LOCAL_PENDING"
                    val billNo = c.getString(5) ?: saleId
                    val customerName = c.getString(6) ?: ""
                    val allocations = payload.optJSONObject("financial_action")?.optJSONArray("allocations") ?: JSONArray()
                    // A return without refund allocations is still listed with amount 0 and its
                    // return value, so it appears in the transactions without touching any total.
                    if (allocations.length() == 0) {
                        txns.put(JSONObject().apply {
                            put("id", returnId); put("type", "RETURN_NO_REFUND"); put("bill_no", billNo)
                            put("amount", 0.0); put("method", "NONE"); put("time", time)
                            put("customer_name", customerName); put("sync_status", syncStatus)
                            put("return_value", payload.optDouble("return_value", 0.0))
                        })
                        txCount++
                        continue
                    }
                    for (index in 0 until allocations.length()) {
                        val allocation = allocations.optJSONObject(index) ?: continue
                        val allocationType = allocation.optString("type").uppercase(Locale.US)
                        val amount = allocation.optDouble("amount", 0.0)
                        if (allocationType == "REFUND") {
                            val method = allocation.optString("method", "OTHER").uppercase(Locale.US)
                            // Any refund method other than CASH, including the OTHER default, is
                            // treated as a digital refund and kept out of the drawer cash.
                            if (method == "CASH") returns += amount else digitalReturns += amount
                            txns.put(JSONObject().apply {
                                put("id", returnId); put("type", "RETURN_REFUND"); put("bill_no", billNo)
                                put("amount", amount); put("method", method); put("time", time)
                                put("customer_name", customerName); put("sync_status", syncStatus)
                            })
                            txCount++
                            returnCount++
                        } else if (allocationType == "UDHAR_REVERSAL") {
                            returnCount++
                        }
                    }
                }
            }

            // Cancellations are dated by cancelled_at, not by the sale time, and carry amount 0 so
            // they change no money totals.
            db.rawQuery("SELECT s.id,s.bill_no,s.total_amount,s.cancelled_at,s.customer_name,s.sync_status FROM sales s WHERE s.lifecycle_status='CANCELLED' AND s.cancelled_at IS NOT NULL AND ${businessDay("s.cancelled_at")}=? AND EXISTS (SELECT 1 FROM sale_outbox o WHERE o.operation_id='SALE_CANCELLED:' || s.id)", arrayOf(date)).use { c ->
                while (c.moveToNext()) {
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0)); put("type", "SALE_CANCELLED"); put("bill_no", c.getString(1))
                        put("amount", 0.0); put("grossAmount", c.getDouble(2)); put("method", "NONE")
                        put("time", c.getString(3)); put("customer_name", c.getString(4) ?: "")
                        put("sync_status", c.getString(5) ?: "LOCAL_PENDING")
                    })
                    txCount++
                    cancelledSales++
                }
            }

            // Movements are tied to the day through their register session's business date, not
            // through their own timestamps.
            db.rawQuery("SELECT m.movement_id,m.type,m.direction,m.amount,m.reason,m.created_at,m.sync_status FROM cash_movements m JOIN register_sessions rs ON rs.session_id=m.session_id WHERE rs.business_date=?", arrayOf(date)).use { c ->
                val utcTime = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }
                while (c.moveToNext()) {
                    val amount = c.getLong(3) / 100.0
                    // A null direction defaults to OUT, and any value other than IN also counts as
                    // cash out.
                    val direction = (c.getString(2) ?: "OUT").uppercase(Locale.US)
                    if (direction == "IN") cashIn += amount else cashOut += amount
                    txns.put(JSONObject().apply {
                        put("id", c.getString(0))
                        put("type", if (direction == "IN") "CASH_MOVEMENT_IN" else "CASH_MOVEMENT_OUT")
                        put("movement_type", c.getString(1)); put("amount", amount); put("method", "CASH")
                        put("description", c.getString(4) ?: "")
                        put("time", utcTime.format(Date(c.getLong(5))))
                        put("sync_status", c.getString(6) ?: "PENDING")
                    })
                    txCount++
                }
            }

            // Expense payment method is not stored locally, so no expense counts as cash
            val cashExpenses = 0.0
            // Example: cash sales 1000, UPI 500, cash refunds 100, digital refunds 50 gives 1350.
            // Udhar collections are not included.
            val totalSales = cashSales + upiSales - returns - digitalReturns
            // Digital refunds and UPI amounts are left out because they never pass through the
            // drawer. Example: opening 500, cash sales 1000, cash collections 200, cash in 100,
            // cash refunds 50, cash out 150 gives 1600.
            val netCashInDrawer = opening + cashSales + cashUdharCollections + cashIn - returns - cashExpenses - cashOut

            val report = JSONObject()
            report.put("success", true)
            report.put("date", date)
            report.put("deviceId", "LOCAL-DEVICE")
            report.put("scope", "DEVICE_ONLY")
            report.put("register", JSONObject().apply {
                // JSONObject.NULL is needed because putting a Kotlin null would remove the key
                // rather than write an explicit null.
                put("session_id", sessionId ?: JSONObject.NULL)
                put("status", status)
                put("opening_cash", opening)
            })
            report.put("summary", JSONObject().apply {
                put("openingCash", opening)
                put("cashSales", cashSales)
                put("upiSales", upiSales)
                put("cashUdharCollections", cashUdharCollections)
                put("upiUdharCollections", upiUdharCollections)
                put("udharGiven", udharGiven)
                put("udharReversals", udharReversals)
                put("cashRefunds", returns)
                put("digitalRefunds", digitalReturns)
                put("cashExpenses", cashExpenses)
                put("totalExpenses", expenses)
                put("unresolvedExpenseAmount", unresolvedExpenses)
                put("movementIn", cashIn)
                put("movementOut", cashOut)
                put("cancellations", cancelledSales)
                put("returnEvents", returnCount)
                put("unresolvedAmount", unresolved)
                put("totalSales", totalSales)
                put("netCashInDrawer", netCashInDrawer)
                put("transactionCount", txCount)
            })
            report.put("transactions", txns)
            report.put(
                "limitations",
                JSONArray()
                    .put("Expense payment method is not modeled locally; expense cash impact is unresolved until captured explicitly.")
                    .put("Legacy sale payments do not have an independent timestamp; they are shown at sale time.")
            )
            return report.toString()
        }
}

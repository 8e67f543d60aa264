/*
 * Exposes native Android features and the active store's local database to the page running in the
 * app's WebView, as methods that JavaScript calls by name. Most read methods fetch the current
 * store's DatabaseHelper through getActiveDb, return its JSON text, and turn any exception into a
 * fixed fallback shape the page can still parse. Write commands pass through
 * requireStaffPermission and atomicCommand, which stamp the session's network mode and map the
 * three DatabaseHelper result cases to a success, duplicate or error object. Session setup follows
 * a fixed order: validate the user payload, refuse a switch while the previous store's outbox
 * holds unsent rows, stop the old store's sync work, migrate, switch, then update the session and
 * reschedule workers. Work that touches views, dialogs or activities is posted with runOnUiThread,
 * and files for sharing are written under the cache folder through resolveInside and handed out by
 * FileProvider.
 */
package com.example.app.bridge

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.StatFs
import android.util.Base64
import android.util.Log
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import com.example.app.KhataApplication
import com.example.app.ServerSettings
import com.example.app.control.ControlWorker
import com.example.app.data.local.BackupManager
import com.example.app.data.local.DatabaseHelper
import com.example.app.data.local.StoreMigrationHelper
import com.example.app.ui.MainActivity
import com.example.app.utils.PdfGenerator
import com.example.app.utils.PrinterHandler
import com.example.app.workers.SyncManager
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.File
import java.io.FileOutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.text.Charsets
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * JS bridge exposed to the WebView.
 *
 * All @JavascriptInterface methods are called from the WebView's JS thread,
 * NOT the main thread. UI operations are dispatched to the main thread via
 * runOnUiThread().
 */
class WebAppInterface(internal val act: MainActivity) {

    // getActiveDb() — convenience accessor for the currently active store database.
    // Throws if no store is selected (user not logged in to a store workspace).
    private fun getActiveDb(): DatabaseHelper {
        // A null storeId throws here, before any database is touched. Bridge methods that catch
        // Exception turn this into their normal fallback, so a page with no store selected sees
        // empty lists or false rather than a crash.
        val storeId = act.session.storeId ?: throw IllegalStateException("NO_ACTIVE_STORE")
        // The application is cast to KhataApplication to reach its container, which hands back the
        // database for this exact storeId.
        return (act.application as KhataApplication).container.requireActiveDatabase(storeId)
    }

    /**
     * Currency formatter for the en-IN locale, used only by shareInvoiceImage through its
     * moneyValue helper; the PDF report uses formatRupees instead, so the two outputs can group
     * digits differently.
     */
    private val money: NumberFormat = NumberFormat.getCurrencyInstance(Locale("en", "IN"))
    /**
     * addLast puts the reflection-based Kotlin adapter factory after any built-in or generated
     * adapters, so it is used only for Kotlin classes that nothing earlier can handle.
     */
    private val moshi: Moshi = Moshi.Builder().addLast(KotlinJsonAdapterFactory()).build()
    private val requestAdapter: JsonAdapter<EnqueueOperationRequest> = moshi.adapter(EnqueueOperationRequest::class.java)
    private val responseAdapter: JsonAdapter<BaseResponse> = moshi.adapter(BaseResponse::class.java)
    /**
     * Parses the receipt JSON that printReceipt and sharePdf receive into an InvoiceReceipt before
     * any UI work starts.
     */
    private val invoiceReceiptAdapter = moshi.adapter(InvoiceReceipt::class.java)
    private val mapAdapter: JsonAdapter<Map<String, Any>> =
        moshi.adapter(Types.newParameterizedType(Map::class.java, String::class.java, Any::class.java))

    // ── Print / PDF ──────────────────────────────────────────────────────────

    @JavascriptInterface
    fun printReceipt(invoiceJsonStr: String) {
        // Parsing runs on the calling bridge thread; a JSON literal of null makes fromJson return
        // null and the method returns silently without a toast.
        try {
            val receipt = invoiceReceiptAdapter.fromJson(invoiceJsonStr) ?: return
            // Everything after parsing runs on the main thread because it shows toasts and a
            // dialog.
            act.runOnUiThread {
                act.checkBluetoothPermissions {
                    // On Android 12 (API 31) and above, reading bonded devices needs
                    // BLUETOOTH_CONNECT at runtime, so the grant is checked again inside the
                    // callback and printing stops with a toast if it is still missing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                        ContextCompat.checkSelfPermission(act, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED
                    ) {
                        act.toast("Bluetooth permission is required for printing")
                        return@checkBluetoothPermissions
                    }
                    // getDefaultAdapter returns null on a device with no Bluetooth hardware, which
                    // is why null is handled before isEnabled is read.
                    val adapter = BluetoothAdapter.getDefaultAdapter()
                    if (adapter == null) { act.toast("Bluetooth not supported"); return@checkBluetoothPermissions }
                    if (!adapter.isEnabled) { act.toast("Please enable Bluetooth first"); return@checkBluetoothPermissions }
                    // Only devices already paired in system settings are offered; this code starts
                    // no discovery.
                    val bonded = adapter.bondedDevices
                    if (bonded.isNullOrEmpty()) {
                        act.toast("No paired Bluetooth printers found. Pair a printer in Android settings.")
                        return@checkBluetoothPermissions
                    }
                    // A paired device with no name is listed by its hardware address instead, so
                    // every entry has a label.
                    val names = bonded.map { it.name ?: it.address }.toTypedArray()
                    // The list is built from the same set, in the same iteration, as the names, so
                    // the index `which` from the dialog points at the device whose label was
                    // tapped.
                    val list = bonded.toList()
                    // Tapping an entry hands the parsed receipt and that device to PrinterHandler;
                    // Cancel closes the dialog and nothing is printed.
                    AlertDialog.Builder(act)
                        .setTitle("Select Bluetooth Printer")
                        .setItems(names) { _, which ->
                            PrinterHandler(act, act.session).printEscPos(receipt, list[which])
                        }
                        .setNegativeButton("Cancel", null)
                        .show()
                }
            }
        } catch (e: Exception) {
            // This catch covers the parse step and the posting of the block; code inside the
            // posted block runs later on the main thread, outside this try.
            act.runOnUiThread { act.toast("Print error: ${e.message}") }
        }
    }

    @JavascriptInterface
    fun sharePdf(invoiceJsonStr: String) {
        // Same split as printReceipt: the receipt is parsed here, PDF creation and sharing are
        // posted to the main thread, and a null parse result returns without a message.
        try {
            val receipt = invoiceReceiptAdapter.fromJson(invoiceJsonStr) ?: return
            act.runOnUiThread {
                PdfGenerator(act, act.session).generateAndSharePdf(receipt)
            }
        } catch (e: Exception) {
            act.runOnUiThread { act.toast("PDF error: ${e.message}") }
        }
    }

    // ── Native pickers ───────────────────────────────────────────────────────

    @JavascriptInterface fun scanBarcode() {
        // Camera permission is checked on the main thread so the system permission dialog can be
        // shown from the activity.
        act.runOnUiThread {
            if (ContextCompat.checkSelfPermission(act, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // Without the grant this call only asks for it and does not open the scanner; what
                // happens after the user answers depends on how the activity handles the result
                // for REQUEST_BARCODE_CAMERA.
                ActivityCompat.requestPermissions(act, arrayOf(Manifest.permission.CAMERA), MainActivity.REQUEST_BARCODE_CAMERA)
            } else {
                act.nativeActionDelegate.launchBarcodeScanner()
            }
        }
    }

    /**
     * The picker methods return nothing to JavaScript; each only posts a launch on the main
     * thread, so any picked value has to reach the page by another route.
     */
    @JavascriptInterface fun pickContact() {
        act.runOnUiThread { act.nativeActionDelegate.launchContactPicker() }
    }

    @JavascriptInterface fun pickImage() {
        act.runOnUiThread { act.nativeActionDelegate.launchImagePicker() }
    }

    @JavascriptInterface fun openCamera() {
        act.runOnUiThread { act.nativeActionDelegate.openCamera() }
    }

    // ── Payments ─────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun initiatePhonePe(amount: String, planName: String) {
        // Both arguments are ignored; the method only shows a long toast and starts no payment.
        act.runOnUiThread {
            Toast.makeText(act, "UPI payments are currently disabled for security reasons.", Toast.LENGTH_LONG).show()
        }
    }

    // ── Local data cache ─────────────────────────────────────────────────────

    @JavascriptInterface
    fun cacheData(key: String, json: String) {
        // Any failure, including no active store, is only logged; the page gets no signal that the
        // value was not stored.
        try { getActiveDb().putCache(key, json) }
        catch (e: Exception) { Log.e("WebAppInterface", "cacheData[$key] failed: ${e.message}") }
    }

    @JavascriptInterface
    fun getCachedData(key: String): String {
        // Returns an object of the form {"data": <stored object>, "cachedAt": <time>} when the key
        // exists, and an empty string when it is missing or on any error.
        return try {
            val (jsonStr, cachedAt) = getActiveDb().getCache(key)
            // The stored text is parsed with JSONObject, so a value saved as a JSON array throws
            // here and the caller gets an empty string, the same as a missing key.
            if (jsonStr != null) JSONObject().put("data", JSONObject(jsonStr)).put("cachedAt", cachedAt).toString()
            else ""
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getCachedData[$key] failed: ${e.message}")
            ""
        }
    }

    // Returns the current change_sequence watermark.
    @JavascriptInterface
    fun getUdharSyncWatermark(): Long = getActiveDb().getChangeSequenceWatermark()

    // Returns the customer/dues aggregate for the customer screens.
    @JavascriptInterface
    fun getUdharCustomerList(): String {
        // The fallback keeps the same top-level key as a normal answer, so screens can render an
        // empty customer list instead of handling an error shape.
        return try {
            getActiveDb().getUdharCustomerList()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getUdharCustomerList failed: ${e.message}")
            JSONObject().put("customers", JSONArray()).toString()
        }
    }

    // Returns the ledger transactions of one customer.
    @JavascriptInterface
    fun getCustomerTransactions(customerId: String): String {
        // An empty transactions array is the fallback, so a failed read looks the same as a
        // customer with no entries.
        return try {
            getActiveDb().getCustomerTransactions(customerId)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getCustomerTransactions failed: ${e.message}")
            JSONObject().put("transactions", JSONArray()).toString()
        }
    }

    @JavascriptInterface
    fun getCustomerAdvanceBalance(customerId: String): String {
        // Errors return an empty JSON object; the page cannot tell a failed read from an object
        // with no fields.
        return try {
            getActiveDb().getCustomerAdvanceBalance(customerId)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getCustomerAdvanceBalance failed: ${e.message}")
            "{}"
        }
    }

    @JavascriptInterface
    fun getProducts(limit: Int, offset: Int, searchQuery: String?): String {
        return try {
            // limit, offset and the optional search text are passed through unchanged, and the
            // returned object is turned into text with toString.
            getActiveDb().getProducts(limit, offset, searchQuery).toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getProducts failed: ${e.message}")
            // Unlike most read fallbacks here, this one returns an error object; org.json drops a
            // key whose value is null, so an exception with no message yields just {"error":true}.
            JSONObject().put("error", true).put("message", e.message).toString()
        }
    }

    // ── Sync queue ───────────────────────────────────────────────────────────

    @JavascriptInterface
    fun enqueueSyncOperation(jsonString: String): String {
        // The input is ignored and every call returns success false with LEGACY_SYNC_DISABLED;
        // sales go through createSale instead.
        return JSONObject().put("success", false).put("error", "LEGACY_SYNC_DISABLED").toString()
    }

    @JavascriptInterface
    fun createSale(jsonString: String): String {
        return try {
            // The input is parsed before any other step, so malformed JSON reaches the
            // JSONException branch and nothing is checked or written.
            val sale = JSONObject(jsonString)
            // Every sale needs sale.create; a SecurityException from the check lands in the
            // generic catch and comes back as success false with its message.
            requireStaffPermission("sale.create")
            // A second permission, udhar.give, is required when any credit marker is present: a
            // positive udhar_amount, a payment_status of UNPAID or PARTIAL, or a payment_method of
            // UDHAR or KHATA_CREDIT. Values are uppercased first, so payment_status "partial" also
            // triggers it.
            val creditAmount = sale.optDouble("udhar_amount", 0.0)
            if (creditAmount > 0.0 ||
                sale.optString("payment_status").uppercase(Locale.US) in setOf("UNPAID", "PARTIAL") ||
                sale.optString("payment_method").uppercase(Locale.US) in setOf("UDHAR", "KHATA_CREDIT")
            ) requireStaffPermission("udhar.give")
            // The database is fetched only after the permission checks pass, so a denied caller
            // never opens the store.
            val db       = getActiveDb()
            // A missing or blank id ends the call with an error object; the return inside ifBlank
            // leaves createSale itself, since ifBlank is inline.
            val opId     = sale.optString("id").ifBlank { return JSONObject().put("success", false).put("error", "sale id is required").toString() }
            // Allocates the invoice number for this sale id, or returns the one already assigned to it.
            val storeCode = runCatching {
                val store = JSONObject(act.session.storeJson ?: "{}")
                store.optString("store_code").ifBlank { store.optString("code").ifBlank { store.optString("id").ifBlank { "STORE" } } }
            }.getOrDefault("STORE")
            // The bill number is obtained before the sale is written, keyed by the sale id, so
            // even a DuplicateKey outcome below can report a bill number.
            val billNo = db.getOrAllocateInvoiceNumber(opId, storeCode, act.session.deviceId)
            // The same number is written under both bill_no and receipt_number, and both keys are
            // echoed back in the answer.
            sale.put("bill_no", billNo)
            sale.put("receipt_number", billNo)

            // The session's network mode is recorded with the sale only if the page did not
            // already send a snapshot, so a caller-supplied value is kept.
            if (!sale.has("network_policy_snapshot")) sale.put("network_policy_snapshot", act.session.networkMode)

            // createSaleAtomically decides the outcome; the when below has one branch for each of
            // its three result types and builds the answer from them.
            val result   = db.createSaleAtomically(sale)
            when (result) {
                is DatabaseHelper.CreateSaleResult.Success -> {
                    Log.i("WebAppInterface", "createSale OK: outboxRow=${result.outboxRowId} op=${result.operationId}")
                    JSONObject().apply {
                        put("success",            true)
                        put("local_operation_id", result.outboxRowId.toString())
                        put("operation_id",       result.operationId)
                        put("receipt_number",     billNo)
                        put("bill_no",            billNo)
                    }.toString()
                }
                is DatabaseHelper.CreateSaleResult.DuplicateKey -> {
                    // Idempotency: same key sent twice → return the existing record without error.
                    Log.w("WebAppInterface", "createSale duplicate key — returning existing outbox id=${result.existingRowId}")
                    // A repeat of the same sale id still reports success, adds duplicate true, and
                    // carries the existing outbox row id, so the page can treat a retry like the
                    // first success.
                    JSONObject().apply {
                        put("success",            true)
                        put("duplicate",          true)
                        put("local_operation_id", result.existingRowId.toString())
                        put("operation_id",       result.operationId)
                        put("receipt_number",     billNo)
                        put("bill_no",            billNo)
                    }.toString()
                }
                is DatabaseHelper.CreateSaleResult.Error -> {
                    Log.e("WebAppInterface", "createSale failed: ${result.message}")
                    // A database-level failure is reported as success false with the helper's
                    // message; no exception is involved on this path.
                    JSONObject().put("success", false).put("error", result.message).toString()
                }
            }
        } catch (e: JSONException) {
            // JSONException must be caught before Exception because it is a subclass; reversing
            // the two catches would make this branch unreachable and lose the parse-error wording.
            Log.e("WebAppInterface", "createSale JSON parse error", e)
            JSONObject().put("success", false).put("error", "JSON parse error: ${e.message}").toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "createSale unexpected error", e)
            // Everything else, including permission denials and NO_ACTIVE_STORE, ends here; a null
            // message becomes Unknown error so the key is always present.
            JSONObject().put("success", false).put("error", e.message ?: "Unknown error").toString()
        }
    }

    /**
     * Maps each AtomicCommandResult to the JSON the page expects. Success carries entity_id and
     * data; DuplicateKey carries the existing row id and entity_id with duplicate true but no
     * data; Error carries only the message.
     */
    private fun atomicResultJson(result: DatabaseHelper.AtomicCommandResult): String = when (result) {
        is DatabaseHelper.AtomicCommandResult.Success -> JSONObject().apply {
            put("success", true)
            put("local_operation_id", result.outboxRowId.toString())
            put("operation_id", result.operationId)
            put("entity_id", result.entityId)
            // If result.data is null, org.json removes the key instead of writing null, so the
            // page must treat a missing data field as empty.
            put("data", result.data)
        }.toString()
        is DatabaseHelper.AtomicCommandResult.DuplicateKey -> JSONObject().apply {
            put("success", true)
            put("duplicate", true)
            put("local_operation_id", result.existingRowId.toString())
            put("operation_id", result.operationId)
            put("entity_id", result.entityId)
        }.toString()
        is DatabaseHelper.AtomicCommandResult.Error -> JSONObject()
            .put("success", false)
            .put("error", result.message)
            .toString()
    }

    /**
     * Throws SecurityException unless the session has a token, offline auth is still valid, and
     * the stored user's role allows the named permission. The callers rely on the throw: they
     * perform no write when it happens.
     */
    private fun requireStaffPermission(permission: String) {
        if (act.session.token.isNullOrBlank()) throw SecurityException("Reconnect and sign in before making changes.")
        if (!act.session.isOfflineAuthValid()) throw SecurityException("Reconnect and sign in before making changes.")
        // A missing userJson is read as an empty object, which has no role and so falls through to
        // the final else and throws.
        val user = JSONObject(act.session.userJson ?: "{}")
        // ADMIN and MANAGER pass for every permission string, including owner.only. CASHIER passes
        // only when that exact string appears in user.access.permissions. Any other or empty role
        // is refused.
        when (user.optString("role").uppercase(Locale.US)) {
            "ADMIN", "MANAGER" -> return
            "CASHIER" -> {
                val permissions = user.optJSONObject("access")?.optJSONArray("permissions")
                // Matching is exact string equality. Example: a cashier holding ["sale.create"]
                // may create a sale, but cancelSale, which asks for sale.cancel, throws.
                if (permissions != null) for (i in 0 until permissions.length()) {
                    if (permissions.optString(i) == permission) return
                }
                throw SecurityException("Your store owner has not granted this action. Sign in again after an access change.")
            }
            else -> throw SecurityException("Authenticated store access is required.")
        }
    }

    /**
     * Shared path for the write commands: parse the JSON, stamp the network mode if absent, run
     * the command function, then map its result. The permission check sits inside fn, so it runs
     * after parsing and stamping but before any database write.
     */
    private fun atomicCommand(jsonString: String, fn: (JSONObject) -> DatabaseHelper.AtomicCommandResult): String {
        return try {
            val command = JSONObject(jsonString)
            if (!command.has("network_policy_snapshot")) command.put("network_policy_snapshot", act.session.networkMode)
            // fn receives the same JSONObject that was just stamped, so the database helper sees
            // network_policy_snapshot whenever the page sent none.
            atomicResultJson(fn(command))
        } catch (e: Exception) {
            // Parse errors, permission denials and a missing active store all collapse to success
            // false with the exception message; unlike createSale, there is no separate
            // parse-error wording.
            JSONObject().put("success", false).put("error", e.message ?: "Unknown error").toString()
        }
    }

    /**
     * Collecting a payment uses the udhar.collect permission.
     */
    @JavascriptInterface fun createPayment(jsonString: String): String = atomicCommand(jsonString) {
        requireStaffPermission("udhar.collect"); getActiveDb().createPaymentAtomically(it)
    }
    /**
     * Adding a customer uses the customer.create permission.
     */
    @JavascriptInterface fun createCustomer(jsonString: String): String = atomicCommand(jsonString) {
        requireStaffPermission("customer.create"); getActiveDb().createCustomerAtomically(it)
    }
    /**
     * The kind of entry decides the permission, so giving credit and collecting it can be granted
     * to cashiers separately.
     */
    @JavascriptInterface fun createUdharTransaction(jsonString: String): String = atomicCommand(jsonString) {
        // The transaction kind is read from type, falling back to txn_type, then uppercased.
        val type = it.optString("type", it.optString("txn_type")).uppercase(Locale.US)
        // Only CREDIT_GIVEN needs udhar.give; every other value, including an empty one, needs
        // udhar.collect.
        requireStaffPermission(if (type == "CREDIT_GIVEN") "udhar.give" else "udhar.collect")
        getActiveDb().createUdharTransactionAtomically(it)
    }
    /**
     * owner.only passes for ADMIN and MANAGER; a cashier passes only if that literal string is in
     * their permission list.
     */
    @JavascriptInterface fun createExpense(jsonString: String): String = atomicCommand(jsonString) {
        requireStaffPermission("owner.only"); getActiveDb().createExpenseAtomically(it)
    }
    /**
     * Deleting an expense uses the same owner.only check as creating one.
     */
    @JavascriptInterface fun deleteExpense(jsonString: String): String = atomicCommand(jsonString) {
        requireStaffPermission("owner.only"); getActiveDb().deleteExpenseAtomically(it)
    }
    /**
     * Cancelling a sale uses sale.cancel.
     */
    @JavascriptInterface fun cancelSale(jsonString: String): String = atomicCommand(jsonString) {
        requireStaffPermission("sale.cancel"); getActiveDb().cancelSaleAtomically(it)
    }
    /**
     * Returns against a sale use sale.return.
     */
    @JavascriptInterface fun createReturn(jsonString: String): String = atomicCommand(jsonString) {
        requireStaffPermission("sale.return"); getActiveDb().createReturnAtomically(it)
    }

    /**
     * The fallback here is an empty JSON array, whereas the admin product and customer fallbacks
     * below are objects; each matches the shape its own caller parses.
     */
    @JavascriptInterface
    fun getPosProductsDto(searchQuery: String?): String {
        return try {
            getActiveDb().getPosProductsDto(searchQuery)
        } catch (e: Exception) {
            "[]"
        }
    }

    /**
     * Falls back to {"products":[]} on any error.
     */
    @JavascriptInterface
    fun getAdminProductsDto(searchQuery: String?): String {
        return try {
            getActiveDb().getAdminProductsDto(searchQuery)
        } catch (e: Exception) {
            JSONObject().put("products", JSONArray()).toString()
        }
    }

    /**
     * Falls back to {"customers":[]} on any error.
     */
    @JavascriptInterface
    fun getAdminCustomersDto(): String {
        return try {
            getActiveDb().getAdminCustomersDto()
        } catch (e: Exception) {
            JSONObject().put("customers", JSONArray()).toString()
        }
    }

    /**
     * days is passed through unchanged; on error the answer is an object holding only error, or an
     * empty object if the exception had no message.
     */
    @JavascriptInterface
    fun getCustomerInsights(customerId: String, days: Int): String {
        return try {
            getActiveDb().getCustomerInsights(customerId, days)
        } catch (e: Exception) {
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Falls back to {"expenses":[]} on any error.
     */
    @JavascriptInterface
    fun getExpensesDto(): String {
        return try {
            getActiveDb().getExpensesDto()
        } catch (e: Exception) {
            JSONObject().put("expenses", JSONArray()).toString()
        }
    }

    /**
     * Falls back to {"invoices":[]} on any error.
     */
    @JavascriptInterface
    fun getLocalInvoicesDto(): String {
        return try {
            getActiveDb().getLocalInvoicesDto()
        } catch (e: Exception) {
            JSONObject().put("invoices", JSONArray()).toString()
        }
    }

    /**
     * On error returns an object with an error key instead of invoice fields.
     */
    @JavascriptInterface
    fun getLocalInvoiceDetail(invoiceId: String): String {
        return try {
            getActiveDb().getLocalInvoiceDetail(invoiceId)
        } catch (e: Exception) {
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * -1.0 marks a failed read, so it stays distinct from a real outstanding amount of 0.0.
     */
    @JavascriptInterface
    fun getSaleOutstanding(invoiceId: String): Double {
        return try {
            getActiveDb().getSaleOutstanding(invoiceId)
        } catch (e: Exception) {
            -1.0
        }
    }

    /**
     * The snapshot import methods return true only when parsing and the database call finish
     * without throwing; malformed JSON or no active store gives false.
     */
    @JavascriptInterface
    fun importProductsSnapshot(json: String): Boolean {
        // Expects a JSON array; passing a single object makes JSONArray throw and the method
        // returns false.
        return try {
            getActiveDb().upsertProducts(JSONArray(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Takes a JSON array, like importProductsSnapshot, but hands it to replaceProductsSnapshot
     * instead of upsertProducts.
     */
    @JavascriptInterface
    fun replaceProductsSnapshot(json: String): Boolean {
        return try {
            getActiveDb().replaceProductsSnapshot(JSONArray(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Takes a single product as a JSON object rather than an array.
     */
    @JavascriptInterface
    fun upsertProductSnapshot(json: String): Boolean {
        return try {
            getActiveDb().upsertProductSnapshot(JSONObject(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Takes a single product object and passes it to mergeProductSnapshotPreserveStock; false on
     * parse or database errors.
     */
    @JavascriptInterface
    fun mergeProductSnapshotPreserveStock(json: String): Boolean {
        return try {
            getActiveDb().mergeProductSnapshotPreserveStock(JSONObject(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns whatever removeCachedProduct reports, and false if it throws.
     */
    @JavascriptInterface
    fun removeCachedProduct(productId: String): Boolean {
        return try {
            getActiveDb().removeCachedProduct(productId)
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Customers arrive as a JSON array; true only if parsing and the import both complete.
     */
    @JavascriptInterface
    fun importCustomersSnapshot(json: String): Boolean {
        return try {
            getActiveDb().importCustomersSnapshot(JSONArray(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Expenses arrive as a JSON array; true only if parsing and the import both complete.
     */
    @JavascriptInterface
    fun importExpensesSnapshot(json: String): Boolean {
        return try {
            getActiveDb().importExpensesSnapshot(JSONArray(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Invoices arrive as a JSON array; true only if parsing and the import both complete.
     */
    @JavascriptInterface
    fun importInvoicesSnapshot(json: String): Boolean {
        return try {
            getActiveDb().importInvoicesSnapshot(JSONArray(json))
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * The argument is ignored and every call returns success false with LEGACY_CACHE_DISABLED.
     */
    @JavascriptInterface
    fun cacheLocalTransaction(jsonString: String): String {
        return JSONObject().put("success", false).put("error", "LEGACY_CACHE_DISABLED").toString()
    }

    /**
     * -1 means the count could not be read, keeping it apart from a real count of zero.
     */
    @JavascriptInterface fun getPendingOutboxCount(): Int = try { getActiveDb().unacknowledgedCount() } catch (_: Exception) { -1 }

    /**
     * Returns the mode string exactly as stored in the session.
     */
    @JavascriptInterface fun getNetworkMode(): String = act.session.networkMode

    /**
     * Accepts AUTO, OFFLINE or ONLINE in any case, stores the uppercased value and, for any mode
     * but OFFLINE, queues a sync. Example: "auto" is saved as AUTO and a sync is queued; "wifi"
     * returns INVALID_NETWORK_MODE and leaves the stored mode unchanged.
     */
    @JavascriptInterface fun setNetworkMode(mode: String): String {
        // Locale.ROOT keeps uppercasing independent of the device language, so the set check below
        // behaves the same everywhere.
        val normalized = mode.uppercase(Locale.ROOT)
        return if (normalized !in setOf("AUTO", "OFFLINE", "ONLINE")) JSONObject().put("success", false).put("error", "INVALID_NETWORK_MODE").toString()
        else { act.session.networkMode = normalized; if (normalized != "OFFLINE") act.runOnUiThread { SyncManager.enqueueSync(act) }; JSONObject().put("success", true).put("mode", normalized).toString() }
    }

    /**
     * Reports whether offline auth is currently valid together with the stored validity end, the
     * last online sign-in time and the device id.
     */
    @JavascriptInterface fun getOfflineAuthState(): String = JSONObject()
        .put("valid", act.session.isOfflineAuthValid())
        .put("offline_auth_valid_until", act.session.offlineAuthValidUntil)
        .put("last_online_auth_at", act.session.lastOnlineAuthAt)
        .put("device_id", act.session.deviceId)
        .toString()

    // ── Session management (token + staff name + store name) ─────────────────

    @JavascriptInterface
    fun saveSessionToken(token: String, staffName: String, storeName: String) {
        // Sets only these three fields. Unlike establishAuthenticatedSession, it does not change
        // storeId, userJson or sessionGeneration, switch the store or schedule any work.
        act.session.token     = token
        act.session.staffName = staffName
        act.session.storeName = storeName
    }

    // ── Session management (token + user JSON + store JSON) ──────────────────

    // saveSessionFull: establishes the session without reporting the result.
    @JavascriptInterface
    fun saveSessionFull(token: String, userJson: String, storeJson: String) {
        // No try here, so a rejected payload is not turned into an answer for the page;
        // saveSessionChecked runs the same steps and reports the outcome.
        establishAuthenticatedSession(token, userJson, storeJson)
    }

    // saveSessionChecked: returns JSON {"success": true} or
    // {"success": false, "error": "..."}.
    @JavascriptInterface
    fun saveSessionChecked(token: String, userJson: String, storeJson: String): String {
        // Any exception from session setup, such as a missing store_id or unsent data in the
        // previous store, becomes success false with its message.
        return try {
            establishAuthenticatedSession(token, userJson, storeJson)
            JSONObject().put("success", true).toString()
        } catch (e: Exception) {
            JSONObject().put("success", false).put("error", e.message ?: "Session could not be established.").toString()
        }
    }

    /**
     * Nothing in the session or container changes until every check has passed, so a rejected
     * sign-in leaves the previous session as it was.
     */
    private fun establishAuthenticatedSession(token: String, userJson: String, storeJson: String) {
        val user = JSONObject(userJson)
        // optString with a null fallback returns null when store_id is absent; blank or missing
        // both reject the sign-in before anything is touched.
        val resolvedStoreId = user.optString("store_id", null).takeIf { !it.isNullOrBlank() }
            ?: throw IllegalStateException("Authentication rejected: Missing store_id in user payload")
        val container = (act.application as KhataApplication).container
        // The previous staff id is read from the stored user JSON, id first and staff_id second,
        // falling back to lastStaffId when that JSON yields nothing.
        val previousUserId = runCatching { JSONObject(act.session.userJson ?: "{}").optString("id").ifBlank { JSONObject(act.session.userJson ?: "{}").optString("staff_id") }.takeIf { it.isNotBlank() } }.getOrNull() ?: act.session.lastStaffId
        // The new staff identity uses the same id then staff_id order; require throws
        // IllegalArgumentException if both are blank.
        val staffIdentity = user.optString("id").ifBlank { user.optString("staff_id") }.also {
            require(it.isNotBlank()) { "Authentication rejected: Missing staff identity" }
        }
        // The previous store is taken from the live session, then the last remembered store, then
        // the container, so a cleared session still remembers which store was last used.
        val previousStoreId = act.session.storeId ?: act.session.lastStoreId ?: container.activeStoreId
        // The unsent-data check runs only when the store or the staff changes. Same store and same
        // staff skip it; same store with a different staff member runs it.
        if (previousStoreId != null && (previousStoreId != resolvedStoreId || previousUserId != staffIdentity)) {
            // The stored store id is restricted to letters, digits, underscore and hyphen before
            // it becomes part of a file name; an id such as "../x" fails here.
            require(previousStoreId.matches(Regex("[A-Za-z0-9_-]+"))) { "Previous store identity requires review." }
            val previousDb = act.getDatabasePath("khatawallah_store_${previousStoreId}.db")
            // The previous store's database file is opened read-only straight from disk rather
            // than through the container; if the file does not exist, the unsent count is taken as
            // 0.
            val genuineUnsent = if (previousDb.exists()) SQLiteDatabase.openDatabase(previousDb.absolutePath, null, SQLiteDatabase.OPEN_READONLY).use { db ->
                db.rawQuery("SELECT COUNT(*) FROM sale_outbox WHERE sync_status IS NULL OR sync_status NOT IN ('ACKNOWLEDGED','SYNCED')", null).use { cursor ->
                    if (!cursor.moveToFirst()) {
                        // If COUNT returns no row, error throws IllegalStateException, so an
                        // unreadable outbox blocks the switch instead of passing as zero.
                        error("Previous outbox state is unknown.")
                    }
                    cursor.getInt(0)
                }
            } else 0
            // Any unsent row blocks the switch; the earlier rows stay in the previous store's file
            // and the session is left unchanged.
            if (genuineUnsent != 0) throw IllegalStateException("Sync or reconcile the previous account's pending data before switching staff or store. Local records have been preserved.")
        }
        // Sync work tagged for the currently active store is cancelled before switching, so none
        // of it keeps running against the old store.
        container.activeStoreId?.let {
            WorkManager.getInstance(act).cancelAllWorkByTag("STORE_SYNC_$it")
        }
        // Migration runs for the new store before the container switches to it.
        StoreMigrationHelper.runMigrationIfNeeded(act, resolvedStoreId, act.session)
        // After this call getActiveDb can return the new store's database once session.storeId is
        // set below.
        container.switchActiveStore(resolvedStoreId)
        act.session.apply {
            // The generation counter is bumped before the new token and ids are written, so each
            // successful sign-in gets a new generation number.
            sessionGeneration += 1
            this.token         = token
            this.storeId       = resolvedStoreId
            this.userJson      = userJson
            this.storeJson     = storeJson
            this.lastStaffId   = staffIdentity
            this.lastStoreId   = resolvedStoreId
        }
        // Control work and both sync schedules are started only after the session holds the new
        // store and token; SyncManager calls are posted to the main thread.
        ControlWorker.schedule(act, true)
        act.runOnUiThread { SyncManager.schedulePeriodicSync(act); SyncManager.enqueueSync(act) }
    }

    /**
     * Returns the stored token, user JSON and store JSON, using an empty string and "{}" when
     * nothing is stored, so the page always gets all three keys.
     */
    @JavascriptInterface
    fun getSessionFull(): String {
        return JSONObject().apply {
            put("token",     act.session.token ?: "")
            put("userJson",  act.session.userJson ?: "{}")
            put("storeJson", act.session.storeJson ?: "{}")
        }.toString()
    }

    @JavascriptInterface
    fun clearSession() {
        // Sync work for the active store is cancelled before the auth session is cleared; the
        // container's active store is not changed here.
        val container = (act.application as KhataApplication).container
        container.activeStoreId?.let {
            WorkManager.getInstance(act).cancelAllWorkByTag("STORE_SYNC_$it")
        }
        act.session.clearAuthSession()
    }

    // ── UI / Native helpers ──────────────────────────────────────────────────

    @JavascriptInterface fun showToast(msg: String) {
        // Posted to the main thread because toasts are shown from there.
        act.runOnUiThread { act.toast(msg) }
    }

    /**
     * Queues a sync whatever the stored network mode is, unlike requestHealthSync, which checks
     * mode and connectivity first.
     */
    @JavascriptInterface fun syncOutboxNow() {
        act.runOnUiThread { SyncManager.enqueueSync(act); act.toast("Sync started…") }
    }

    @JavascriptInterface
    fun isOnline(): Boolean {
        // Three checks in order: an active network, the INTERNET capability, then a TCP connect to
        // the configured probe host and port. Any failing step returns false.
        return try {
            val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // No active network returns false at once, without trying the socket.
            val net = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(net) ?: return false
            if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false
            // Real probe with a 1.5 s timeout
            try {
                val sock = Socket()
                // The connect waits at most 1500 ms, but the InetSocketAddress constructor
                // resolves the host name before that, and name lookup time is not covered by the
                // timeout. The calling bridge thread is blocked for the whole probe.
                sock.connect(InetSocketAddress(ServerSettings.onlineProbeHost, ServerSettings.onlineProbePort), 1500)
                sock.close()
                true
            } catch (e: Exception) {
                Log.w("WebAppInterface", "isOnline: socket probe failed: ${e.message}")
                false
            }
        } catch (e: Exception) {
            Log.w("WebAppInterface", "isOnline: exception: ${e.message}")
            false
        }
    }

    @JavascriptInterface
    fun shareText(text: String) {
        act.runOnUiThread {
            // A plain-text send intent is wrapped in a chooser so the user picks the receiving app
            // each time.
            val intent = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, text) }
            act.startActivity(Intent.createChooser(intent, "Share via"))
        }
    }

    @JavascriptInterface
    fun openWhatsAppChat(phone: String, message: String) {
        act.runOnUiThread {
            try {
                // The message is percent-encoded with Uri.encode, so "Hi there" is sent as
                // Hi%20there; the phone value is placed in the path as given.
                val url  = "https://wa.me/$phone?text=${Uri.encode(message)}"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                // If no app can open the link, startActivity throws and the user sees a toast.
                act.startActivity(intent)
            } catch (e: Exception) { act.toast("Could not open WhatsApp: ${e.message}") }
        }
    }

    @JavascriptInterface
    fun openUrlNative(url: String) {
        act.runOnUiThread {
            try {
                // A page's link opens only what a browser may open: no component or selector it names.
                val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE); component = null; selector = null
                }
                act.startActivity(intent)
            } catch (e: Exception) {
                // If parsing or launching fails, the raw string is tried once more as a plain
                // ACTION_VIEW; only a second failure shows a toast, quoting the second error.
                try {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    act.startActivity(intent)
                } catch (e2: Exception) {
                    act.toast("Error opening link: ${e2.message}")
                }
            }
        }
    }

    @JavascriptInterface
    fun shareBase64Image(base64Data: String, fileName: String) {
        act.runOnUiThread {
            try {
                // Strips a data-URL prefix such as "data:image/png;base64,"; substringAfter
                // returns the whole string when the marker is missing, so bare base64 works too.
                val pureBase64 = base64Data.substringAfter("base64,")
                // Base64.DEFAULT also accepts line breaks in the payload; invalid base64 throws
                // IllegalArgumentException and shows the failure toast.
                val bytes = Base64.decode(pureBase64, Base64.DEFAULT)
                val cacheDir = File(act.cacheDir, "shared_files")
                if (!cacheDir.exists()) cacheDir.mkdirs()
                // resolveInside is the only check on the page-supplied name; a name such as
                // "../x.png" is refused before any file is written.
                val file = resolveInside(cacheDir, fileName)
                file.outputStream().use { it.write(bytes) }
                // getUriForFile throws unless the file lies in a folder exposed by the
                // FileProvider registered under this authority.
                val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", file)
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/*"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The read grant lets the receiving app open the content URI without any
                    // storage permission.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                act.startActivity(Intent.createChooser(shareIntent, "Share Image"))
            } catch (e: Exception) {
                act.toast("Failed to share image: ${e.message}")
            }
        }
    }

    @JavascriptInterface fun printPage() {
        // Printing the current WebView is posted to the main thread, where the activity can reach
        // its views.
        act.runOnUiThread { act.printCurrentWebView() }
    }

    // ── Diagnostics, offline lists and sharing ───────────────────────────────

    /**
     * Runs a full DB integrity check and returns a JSON diagnostics blob.
     * The diagnostics are also written to logcat as WARN.
     */
    @JavascriptInterface
    fun runDbDiagnostics(): String {
        // The result is logged at WARN and returned unchanged; a failure returns an object with
        // only an error key.
        return try {
            val result = getActiveDb().verifyDatabaseIntegrity()
            Log.w("KhataDiagnostics", "DB Diagnostics: $result")
            result
        } catch (e: Exception) {
            Log.e("KhataDiagnostics", "Diagnostics failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /** Returns the cached customer list as a JSON string. */
    @JavascriptInterface
    fun getOfflineCustomers(): String {
        // Same text and same fallback as getUdharCustomerList.
        return getUdharCustomerList() // Delegate to existing method
    }

    /** Returns the cached product list as a JSON string. */
    @JavascriptInterface
    fun getOfflineProducts(): String {
        return try {
            // Fixed limit of 10000 from offset 0 with no search; unlike getProducts, failures
            // return an empty array rather than an error object.
            getActiveDb().getProducts(10000, 0, null).toString()
        } catch (e: Exception) {
            "[]"
        }
    }

    /**
     * Shares a receipt/invoice as an image (base64 PNG).
     * Calls shareBase64Image under the hood with a sensible filename.
     */
    @JavascriptInterface
    fun shareReceiptImage(base64Data: String, billNo: String) {
        // billNo goes into the file name without cleaning; resolveInside in shareBase64Image is
        // what keeps the file inside shared_files.
        shareBase64Image(base64Data, "invoice_$billNo.png")
    }

    /**
     * Prints an HTML string inside a hidden WebView using Android's PrintManager.
     */
    @JavascriptInterface
    fun printInvoiceHtml(html: String, jobName: String) {
        act.runOnUiThread {
            try {
                // The hidden WebView is never added to a layout; it only renders the HTML for
                // printing.
                val invisibleWebView = WebView(act)
                // Script is turned off, so the HTML is rendered as static markup and its scripts
                // do not run.
                invisibleWebView.settings.javaScriptEnabled = false
                // The client receives this bridge and the job name, so the print step can start
                // once the page has loaded.
                invisibleWebView.webViewClient = PrintInvoiceWebViewClient(this, jobName)
                // With a null base URL, relative links in the HTML have no site to resolve
                // against.
                invisibleWebView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            } catch (e: Exception) {
                act.toast("Print error: ${e.message}")
            }
        }
    }

    /**
     * Builds an invoice PNG natively and opens Android's share sheet.
     */
    @JavascriptInterface
    fun shareInvoiceImage(invoiceJsonStr: String) {
        act.runOnUiThread {
            try {
                // Parsing runs on the main thread inside the try, so malformed invoice JSON ends
                // in the image-share toast.
                val invoice = JSONObject(invoiceJsonStr)
                val billNo = invoice.optString("bill_no", "invoice")
                val customer = invoice.optString("customer_name", "Walk-in Customer")
                // created_at is preferred, with date as the fallback, and an empty string when
                // neither key exists.
                val date = invoice.optString("created_at", invoice.optString("date", ""))
                val shopName = invoice.optString("shop_name", "Khata Wallah Store")
                val paymentStatus = invoice.optString("payment_status", "")
                // Only total_amount is read for the grand total; it is not recomputed from the
                // item lines.
                val grandTotal = invoice.optDouble("total_amount", 0.0)
                val rawItems = invoice.optJSONArray("items") ?: JSONArray()

                val width = 1080
                val top = 560
                val rowHeight = 74
                // Height grows by one row per item above a fixed header, with a floor of 720.
                // Example: 3 items give 3 × 74 + 560 = 782; 1 item gives 634, raised to 720.
                val height = (rawItems.length() * rowHeight + top).coerceAtLeast(720)
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.WHITE)
                val paint = Paint(Paint.ANTI_ALIAS_FLAG)
                val left = 54f
                // right is 1080 − 54 = 1026, so divider lines keep the same margin as the left
                // edge.
                val right = width - 54f
                var y = 78f

                // Shares the single Paint, so each call sets color, size and typeface before
                // drawing; canvas lines below set color and strokeWidth themselves for the same
                // reason.
                fun text(value: String, x: Float, y: Float, size: Float, bold: Boolean = false, color: Int = Color.rgb(30, 41, 59)) {
                    paint.color = color
                    paint.textSize = size
                    paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
                    canvas.drawText(value, x, y, paint)
                }
                // Shortens to max characters including the ellipsis. Example: "ABCDEFGHIJ" with
                // max 5 gives "ABCD…", five characters in all.
                fun compact(value: String, max: Int): String = if (value.length <= max) value else value.take(max - 1) + "…"
                fun moneyValue(value: Double): String = money.format(value)

                // The optString fallback applies only when shop_name is absent; ifBlank also
                // replaces a present but empty name.
                text(shopName.ifBlank { "Khata Wallah Store" }, left, y, 42f, bold = true)
                y += 47f
                text("INVOICE  #${compact(billNo, 28)}", left, y, 24f, bold = true, color = Color.rgb(71, 85, 105))
                y += 35f
                if (date.isNotBlank()) {
                    // The T between date and time in ISO-style strings becomes a space, then the
                    // result is cut to 42 characters.
                    text(compact(date.replace('T', ' '), 42), left, y, 20f, color = Color.rgb(100, 116, 139))
                }
                y += 28f
                paint.color = Color.rgb(15, 23, 42)
                paint.strokeWidth = 3f
                canvas.drawLine(left, y, right, y, paint)

                y += 42f
                text("Customer", left, y, 19f, bold = true, color = Color.rgb(100, 116, 139))
                y += 33f
                text(compact(customer, 46), left, y, 28f, bold = true)
                // Payment status is drawn on the same baseline as the customer name, at x = 820 on
                // the right.
                if (paymentStatus.isNotBlank()) text(compact(paymentStatus, 18), 820f, y, 22f, bold = true, color = Color.rgb(22, 101, 52))

                y += 57f
                text("ITEM", left, y, 18f, bold = true, color = Color.rgb(100, 116, 139))
                text("QTY", 660f, y, 18f, bold = true, color = Color.rgb(100, 116, 139))
                text("AMOUNT", 810f, y, 18f, bold = true, color = Color.rgb(100, 116, 139))
                y += 28f
                paint.color = Color.rgb(226, 232, 240)
                paint.strokeWidth = 2f
                canvas.drawLine(left, y, right, y, paint)
                y += 40f

                for (index in 0 until rawItems.length()) {
                    // Entries that are not objects are skipped before y advances, so they leave no
                    // blank row, but the height above still counted them.
                    val item = rawItems.optJSONObject(index) ?: continue
                    val name = item.optString("product_name", item.optString("name", "Item"))
                    val quantity = item.optDouble("quantity", 0.0)
                    // line_total wins when present; otherwise price × quantity is used. Example:
                    // price 25 and quantity 2 give 50.
                    val amount = item.optDouble("line_total", item.optDouble("price", 0.0) * quantity)
                    // Only the first item row is drawn bold.
                    text(compact(name, 34), left, y, 23f, bold = index == 0)
                    // Whole quantities print without decimals; others are shown with three places
                    // and trailing zeros trimmed. Example: 2.0 gives "2", 1.5 gives "1.5", 0.25
                    // gives "0.25".
                    text(if (quantity % 1.0 == 0.0) "${quantity.toInt()}" else String.format(Locale.US, "%.3f", quantity).trimEnd('0').trimEnd('.'), 660f, y, 22f)
                    text(moneyValue(amount), 810f, y, 22f, bold = true)
                    y += rowHeight.toFloat()
                }

                y += 6f
                paint.color = Color.rgb(203, 213, 225)
                paint.strokeWidth = 2f
                canvas.drawLine(left, y, right, y, paint)
                y += 62f
                text("GRAND TOTAL", left, y, 28f, bold = true)
                // The total is drawn at x = 700, left of the item amount column, at a larger size.
                text(moneyValue(grandTotal), 700f, y, 34f, bold = true, color = Color.rgb(15, 23, 42))
                y += 56f
                text("Thank you · Powered by Khata Wallah", left, y, 20f, color = Color.rgb(100, 116, 139))

                val dir = File(act.cacheDir, "shared_files")
                if (!dir.exists()) dir.mkdirs()
                // Any character outside letters, digits, dot, underscore and hyphen becomes an
                // underscore. Example: bill "A/1 x" is saved as invoice_A_1_x.png.
                val file = File(dir, "invoice_${billNo.replace(Regex("[^A-Za-z0-9._-]"), "_")}.png")
                // PNG is lossless, so the quality value 100 has no effect on the output.
                file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                // The bitmap is recycled only after compress has written it, freeing its pixel
                // memory before the chooser opens.
                bitmap.recycle()

                val uri = FileProvider.getUriForFile(act, "${act.packageName}.fileprovider", file)
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "image/png"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    // The subject carries the uncleaned bill number, while the file name uses the
                    // cleaned one.
                    putExtra(Intent.EXTRA_SUBJECT, "Invoice #$billNo")
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                act.startActivity(Intent.createChooser(intent, "Share invoice image"))
            } catch (e: Exception) {
                act.toast("Image share error: ${e.message}")
            }
        }
    }

    /**
     * Called from JS after a pull-to-refresh completes to dismiss the
     * native SwipeRefreshLayout spinner if one is active.
     */
    @JavascriptInterface
    fun stopRefreshSpinner() {
        act.runOnUiThread {
            try {
                // Any exception from clearing the spinner is swallowed, so a missing refresh view
                // does nothing.
                act.swipeRefreshLayout.isRefreshing = false
            } catch (_: Exception) {}
        }
    }

    /** Runs a local backup of the active store database. */
    @JavascriptInterface
    fun performSilentBackup(): String {
        // Returns the backup result's toString; failures, including no active store, give success
        // false with the message.
        return try {
            BackupManager.performSilentBackup(
                act,
                getActiveDb()
            ).toString()
        } catch (e: Exception) {
            JSONObject().put("success", false).put("error", e.message).toString()
        }
    }

    /** Starts the SMS Retriever. */
    @JavascriptInterface
    fun startSmsRetriever() {
        // Posted to the main thread, where the activity starts the retriever.
        act.runOnUiThread { act.startSmsRetriever() }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Enhanced sync management
    // ─────────────────────────────────────────────────────────────────────────────

    /**
     * Gets enhanced sync status.
     */
    @JavascriptInterface
    fun getEnhancedSyncStatus(): String {
        return try {
            // Returns the helper's status JSON; errors give an object holding only error.
            getActiveDb().getEnhancedSyncStatus()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getEnhancedSyncStatus failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Performs a data integrity check of the given type.
     */
    @JavascriptInterface
    fun performIntegrityCheck(checkType: String): String {
        return try {
            // checkType is passed through unchanged to the database helper.
            getActiveDb().performIntegrityCheck(checkType)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "performIntegrityCheck failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Gets recent sync errors for troubleshooting.
     */
    @JavascriptInterface
    fun getRecentSyncErrors(): String {
        return try {
            // Errors are logged and returned as an object with only an error key.
            getActiveDb().getRecentSyncErrors()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getRecentSyncErrors failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Gets unresolved sync conflicts requiring user review.
     */
    @JavascriptInterface
    fun getUnresolvedConflicts(): String {
        return try {
            // Errors are logged and returned as an object with only an error key.
            getActiveDb().getUnresolvedConflicts()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getUnresolvedConflicts failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Resolves a sync conflict.
     * @param conflictId The conflict ID to resolve
     * @param resolutionAction The resolution to apply
     */
    @JavascriptInterface
    fun resolveConflict(conflictId: Long, resolutionAction: String): String {
        return try {
            // The boolean from resolveConflict is passed back as success; an exception also gives
            // success false, but with an error message added.
            val success = getActiveDb().resolveConflict(conflictId, resolutionAction)
            JSONObject().put("success", success).toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "resolveConflict failed: ${e.message}")
            JSONObject().put("success", false).put("error", e.message).toString()
        }
    }

    /**
     * Creates an emergency export of the given type.
     */
    @JavascriptInterface
    fun createEmergencyExport(exportType: String): String {
        return try {
            // An id of 0 or less is reported as No data to export; only a positive id counts as
            // success.
            val id = getActiveDb().createEmergencyExport(exportType)
            if (id > 0) {
                JSONObject().put("success", true).put("export_id", id).toString()
            } else {
                JSONObject().put("success", false).put("error", "No data to export").toString()
            }
        } catch (e: Exception) {
            Log.e("WebAppInterface", "createEmergencyExport failed: ${e.message}")
            JSONObject().put("success", false).put("error", e.message).toString()
        }
    }

    /**
     * Gets an emergency export by ID.
     */
    @JavascriptInterface
    fun getEmergencyExport(exportId: Long): String {
        return try {
            // Errors give an object with an error key instead of export data.
            getActiveDb().getEmergencyExport(exportId)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getEmergencyExport failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Lists all emergency exports.
     */
    @JavascriptInterface
    fun listEmergencyExports(): String {
        return try {
            // Errors give an object with an error key instead of a list.
            getActiveDb().listEmergencyExports()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "listEmergencyExports failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    /**
     * Gets the sync audit log.
     * @param operationId Operation ID to look up
     */
    @JavascriptInterface
    fun getSyncAuditLog(operationId: String): String {
        return try {
            // Looks up the audit trail for one operation id; errors give an object with an error
            // key.
            getActiveDb().getSyncAuditLog(operationId)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getSyncAuditLog failed: ${e.message}")
            JSONObject().put("error", e.message).toString()
        }
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // Android-native dashboard & settlement APIs
    // ─────────────────────────────────────────────────────────────────────────────

    @JavascriptInterface
    fun getDeviceDashboardStats(dateFrom: String, dateTo: String): String {
        return try {
            // Both dates are passed through as given.
            getActiveDb().getDeviceDashboardStats(dateFrom, dateTo)
        } catch (e: Exception) {
            // The error answer is built by hand; e.message.toString() turns a null message into
            // the text "null", which JSONObject.quote wraps as a JSON string.
            e.printStackTrace()
            "{ \"success\": false, \"error\": ${JSONObject.quote(e.message.toString())} }"
        }
    }

    @JavascriptInterface
    fun getDeviceSettlementReport(date: String): String {
        return try {
            // Unlike the dashboard, errors here are logged with Log.e and built with JSONObject.
            getActiveDb().getDeviceSettlementReport(date)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "getDeviceSettlementReport failed: ${e.message}")
            JSONObject().put("success", false).put("error", e.message).toString()
        }
    }

    @JavascriptInterface
    fun forceSyncNow(): String {
        return try {
            // success true means the sync was posted to the main thread, not that it ran; the
            // stored network mode is not checked.
            act.runOnUiThread { SyncManager.enqueueSync(act); act.toast("Forced sync started...") }
            JSONObject().put("success", true).toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "forceSyncNow failed: ${e.message}")
            JSONObject().put("success", false).put("error", e.message).toString()
        }
    }

    @JavascriptInterface
    fun requestHealthSync(): String {
        return try {
            val cm = act.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // Reads only the INTERNET capability of the active network; unlike isOnline, there is
            // no socket probe.
            val online = cm.getNetworkCapabilities(cm.activeNetwork)
                ?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
            // A sync is queued only when online and the mode is not OFFLINE. Example: AUTO with a
            // network that has internet queues; OFFLINE never does.
            if (online && act.session.networkMode != "OFFLINE") act.runOnUiThread { SyncManager.enqueueSync(act) }
            // queued repeats the same condition, so it reports whether this call queued a sync.
            JSONObject().put("success", true).put("queued", online && act.session.networkMode != "OFFLINE").toString()
        } catch (e: Exception) { JSONObject().put("success", false).put("error", e.message).toString() }
    }

    @JavascriptInterface
    fun resetFailedOperations(): String {
        return try {
            // Writes to sale_outbox directly through the writable database instead of through a
            // DatabaseHelper command method.
            val db = getActiveDb().writableDatabase
            // Reset values: status RETRY_PENDING, attempts back to 0, and the last error, retry
            // time and lock or lease columns cleared, so no earlier retry schedule or lock stays
            // on the row.
            val values = ContentValues().apply {
                put("sync_status", "RETRY_PENDING")
                put("attempts", 0)
                putNull("last_error")
                putNull("next_retry_at")
                putNull("locked_at")
                putNull("locked_by")
                putNull("lease_expires_at")
            }
            // Only rows with status DEAD_LETTER change; rows in every other status are left alone.
            // Example: three dead rows give reset_count 3.
            val changed = db.update(
                "sale_outbox",
                values,
                "sync_status = ?",
                arrayOf("DEAD_LETTER")
            )
            // The two preserved flags are fixed values in the answer; this method does not compute
            // them.
            JSONObject()
                .put("success", true)
                .put("reset_count", changed)
                .put("preserved_conflicts", true)
                .put("preserved_rejections", true)
                .toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "resetFailedOperations failed: ${e.message}")
            JSONObject().put("success", false).put("error", e.message).toString()
        }
    }

    @JavascriptInterface
    fun openBackupPicker() {
        // Posted to the main thread because the picker starts an activity.
        act.runOnUiThread { act.nativeActionDelegate.openBackupPicker() }
    }

    @JavascriptInterface fun setSystemStatus(status: String) {
        // The status string is passed unchanged to the activity, which sets the status bar color
        // from it.
        act.runOnUiThread { act.setStatusBarColorForStatus(status) }
    }

    @JavascriptInterface
    fun getActionCenterAlerts(): String {
        return try {
            val db = getActiveDb()
            // Both helper calls get fixed arguments; on any error the page gets zero counts, the
            // same as a store with nothing to report.
            val lowStockCount = db.getLowStockCount(5)
            val highUdharCount = db.getHighUdharCount(100.0)
            JSONObject().apply {
                put("lowStock", lowStockCount)
                put("highUdhar", highUdharCount)
            }.toString()
        } catch (e: Exception) {
            "{\"lowStock\":0,\"highUdhar\":0}"
        }
    }

    @JavascriptInterface
    fun exportAndShareCsv(csvContent: String, fileName: String) {
        act.runOnUiThread {
            try {
                // The CSV goes straight into cacheDir, not the shared_files subfolder the image
                // methods use; resolveInside refuses names that would leave it.
                val cacheFile = resolveInside(act.cacheDir, fileName)
                // Written as UTF-8, replacing any file of the same name.
                cacheFile.writeText(csvContent, Charsets.UTF_8)
                val uri = FileProvider.getUriForFile(
                    act,
                    act.applicationContext.packageName + ".fileprovider",
                    cacheFile
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/csv"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                act.startActivity(Intent.createChooser(shareIntent, "Export CSV"))
            } catch (e: Exception) {
                act.toast("Failed to export CSV: ${e.message}")
            }
        }
    }

    @JavascriptInterface
    fun exportAndSharePdf(jsonData: String, reportTitle: String) {
        act.runOnUiThread {
            try {
                // The document must be closed after writing; the finally block near the end does
                // this once writeTo has run.
                val document = PdfDocument()
                val root = JSONObject(jsonData)
                val body = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 9f; color = Color.DKGRAY }
                // Paint(body) copies the body paint, so small and heading start from its
                // anti-aliasing, size and color before their own changes; title copies heading and
                // so stays bold.
                val small = Paint(body).apply { textSize = 8f; color = Color.GRAY }
                val heading = Paint(body).apply { textSize = 14f; typeface = Typeface.DEFAULT_BOLD; color = Color.rgb(15, 23, 42) }
                val title = Paint(heading).apply { textSize = 21f; color = Color.rgb(29, 78, 216) }
                val line = Paint().apply { color = Color.rgb(226, 232, 240); strokeWidth = 1f }
                // These variables are shared state for the local functions below: the current
                // page, its canvas and the vertical position y.
                var pageNo = 0
                var page: PdfDocument.Page? = null
                var canvas: Canvas? = null
                var y = 0f

                // Starts a new A4 page and draws the report header on it.
                fun startPage() {
                    // Each page is 595 × 842 points, A4 at 72 points per inch, numbered from 1.
                    pageNo++
                    page = document.startPage(PdfDocument.PageInfo.Builder(595, 842, pageNo).create())
                    canvas = page!!.canvas; y = 44f
                    // After the title, subtitle and rule, y has moved from 44 to 44 + 22 + 18 + 20
                    // = 104, where the content starts.
                    canvas!!.drawText("Khata Wallah  •  Settlement Report", 42f, y, title); y += 22
                    // Underscores in the report title become spaces, and the current time is
                    // printed in US locale.
                    canvas!!.drawText("${reportTitle.replace('_', ' ')}  |  Generated ${SimpleDateFormat("dd MMM yyyy, hh:mm a", Locale.US).format(Date())}", 42f, y, small); y += 18
                    canvas!!.drawLine(42f, y, 553f, y, line); y += 20
                }
                fun endPage() {
                    // Only a page that is still open is finished, and page is set to null so the
                    // same page is never finished twice.
                    page?.let { document.finishPage(it) }
                    page = null
                    canvas = null
                }
                fun text(s: String, x: Float = 42f, p: Paint = body) {
                    // A new page starts once y passes 790, and each line is cut to 110 characters.
                    // Body text advances 9 + 5 = 14 points per line.
                    if (y > 790f) { endPage(); startPage() }
                    canvas!!.drawText(s.take(110), x, y, p); y += p.textSize + 5
                }
                fun section(s: String) {
                    // Sections break at 750, earlier than plain text, so a heading is not left
                    // alone at the bottom of a page. Each section adds 4, then the heading (14 + 5
                    // = 19), a rule, then 12.
                    if (y > 750f) { endPage(); startPage() }
                    y += 4; text(s, p = heading); canvas!!.drawLine(42f, y, 553f, y, line); y += 12
                }

                // The first page must exist before any text or section call, because they draw on
                // canvas with !!.
                startPage()

                // Missing summary or register objects become empty ones, so every figure below
                // falls back to its default instead of throwing.
                val summary = root.optJSONObject("summary") ?: JSONObject()
                val register = root.optJSONObject("register") ?: JSONObject()
                section("1. Reconciliation summary")
                text("Business date: ${root.optString("date", "Selected date")}")
                text("Till: ${register.optString("status", "Not opened")}  |  Session: ${register.optString("session_id", "—")}")
                text("Transactions: ${summary.optInt("transactionCount", 0)}  |  Total sales: ${formatRupees(summary.optDouble("totalSales", 0.0))}")
                text("Cash sales: ${formatRupees(summary.optDouble("cashSales", 0.0))}  |  Digital: ${formatRupees(summary.optDouble("upiSales", 0.0))}")
                text("Udhar collections: ${formatRupees(summary.optDouble("cashUdharCollections", 0.0))}  |  Expected cash: ${formatRupees(summary.optDouble("netCashInDrawer", 0.0))}")
                text("Unresolved review amount: ${formatRupees(summary.optDouble("unresolvedAmount", 0.0))}")

                section("2. Cash bridge")
                text("Opening cash                         ${formatRupees(summary.optDouble("openingCash", 0.0))}")
                text("+ Cash sales                         ${formatRupees(summary.optDouble("cashSales", 0.0))}")
                text("+ Cash Udhar collections             ${formatRupees(summary.optDouble("cashUdharCollections", 0.0))}")
                text("+ Cash in                            ${formatRupees(summary.optDouble("movementIn", 0.0))}")
                // The outflow line is the sum of three fields: cash refunds, cash expenses and
                // cash moved out.
                text("- Refunds / expenses / cash out      ${formatRupees(summary.optDouble("cashRefunds", 0.0) + summary.optDouble("cashExpenses", 0.0) + summary.optDouble("movementOut", 0.0))}")
                text("= Expected cash in drawer            ${formatRupees(summary.optDouble("netCashInDrawer", 0.0))}", p = heading)

                val txns = root.optJSONArray("transactions") ?: JSONArray()
                // An entry counts as an exception if its method is UNRESOLVED in any case or
                // missing, if unresolvedAmount is above zero, or if its type is SALE_UNRESOLVED.
                val unresolved = (0 until txns.length()).mapNotNull { txns.optJSONObject(it) }.filter {
                    it.optString("method", "UNRESOLVED").uppercase() == "UNRESOLVED" ||
                        it.optDouble("unresolvedAmount", 0.0) > 0.0 || it.optString("type") == "SALE_UNRESOLVED"
                }
                section("3. Exceptions requiring confirmation (${unresolved.size})")
                if (unresolved.isEmpty()) text("No unresolved entries reported for this business date.") else unresolved.forEach {
                    // The amount shown is unresolvedAmount when present, otherwise the entry's
                    // full amount.
                    text("${it.optString("type", "REVIEW")}  |  ${it.optString("bill_no", it.optString("id", "—"))}  |  ${formatRupees(it.optDouble("unresolvedAmount", it.optDouble("amount", 0.0)))}")
                    text("Customer: ${it.optString("customer_name", "N/A")}  |  Method: ${it.optString("method", "UNRESOLVED")}  |  Sync: ${it.optString("sync_status", "N/A")}", x = 54f, p = small)
                }
                section("4. Complete device transaction ledger")
                text("Time / Type / Reference / Method / Amount / Sync", p = heading)
                // Section 4 lists every transaction object, including those already listed as
                // exceptions in section 3.
                for (i in 0 until txns.length()) txns.optJSONObject(i)?.let {
                    text("${it.optString("time", "—")} | ${it.optString("type", "TRANSACTION")} | ${it.optString("bill_no", it.optString("id", "—"))} | ${it.optString("method", "UNRESOLVED")} | ${formatRupees(it.optDouble("amount", 0.0))} | ${it.optString("sync_status", "N/A")}")
                }
                section("5. Confirmation")
                // The report is marked provisional whenever the summary's unresolvedAmount is
                // above zero; the exception count from section 3 is not used for this.
                text("Report status: ${if (summary.optDouble("unresolvedAmount", 0.0) > 0) "PROVISIONAL — review exceptions before closing" else "READY FOR MANUAL CONFIRMATION"}", p = heading)
                text("Generated from the selected device ledger. Verify physical cash and exception references before sign-off.")
                text("Reviewed by: __________________________    Date: __________________")

                // The last page must be finished before writeTo, because an open page cannot be
                // written out.
                page?.let { document.finishPage(it) }
                // Spaces in the title become underscores and the current time in milliseconds is
                // added, so repeated exports do not overwrite each other.
                val fileName = reportTitle.replace(" ", "_") + "_" + System.currentTimeMillis() + ".pdf"
                val cacheFile = resolveInside(act.cacheDir, fileName)
                try {
                    FileOutputStream(cacheFile).use { document.writeTo(it) }
                } finally {
                    // close runs even if writing the file throws, releasing the document's
                    // resources.
                    document.close()
                }

                val uri = FileProvider.getUriForFile(
                    act,
                    act.applicationContext.packageName + ".fileprovider",
                    cacheFile
                )
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "application/pdf"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }
                act.startActivity(Intent.createChooser(shareIntent, "Share PDF Report"))
            } catch (e: Exception) {
                Log.e("WebAppInterface", "Failed to generate PDF", e)
                act.toast("Failed to export PDF: ${e.message}")
            }
        }
    }

    private fun formatRupees(amount: Double): String {
        // Always uses US grouping in threes with two decimals. Example: 1234567.5 gives
        // ₹1,234,567.50, which can differ from the en-IN grouping of the money formatter.
        return "₹" + String.format(Locale.US, "%,.2f", amount)
    }

    // Resolves a file name against a base folder and keeps the result inside it.
    private fun resolveInside(base: File, name: String): File {
        // Both paths are made canonical, which resolves ".." and symbolic links before they are
        // compared.
        val root = base.canonicalFile
        val file = File(root, name).canonicalFile
        // The result must start with the root plus a separator, so the root itself and a sibling
        // folder whose name merely begins with the same text are both refused. Example: name
        // "../files/x" resolves outside the base folder and throws IllegalArgumentException.
        require(file.path.startsWith(root.path + File.separator)) { "Invalid file name" }
        return file
    }

    @JavascriptInterface
    fun getDeviceHealth(): String {
        return try {
            val db = getActiveDb()
            // getSyncMetrics supplies the base object, and the sections below are added to it; if
            // this call or getActiveDb throws, the whole answer becomes the error object.
            val metrics = db.getSyncMetrics()

            // 1. App Version
            val appInfo = JSONObject()
            // Each section has its own try, so a failure in one adds an error or default values
            // without dropping the others.
            try {
                val packageInfo = act.packageManager.getPackageInfo(act.packageName, 0)
                appInfo.put("versionName", packageInfo.versionName)
                // longVersionCode exists from API 28 (P); older versions fall back to the int
                // versionCode widened to Long.
                val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    packageInfo.longVersionCode
                } else {
                    @Suppress("DEPRECATION")
                    packageInfo.versionCode.toLong()
                }
                appInfo.put("versionCode", versionCode)
            } catch (e: Exception) {
                // If package info cannot be read, fixed placeholder values are reported instead of
                // an error.
                appInfo.put("versionName", "1.0")
                appInfo.put("versionCode", 1L)
            }
            metrics.put("app", appInfo)

            // 2. Database Size & Storage
            val storageInfo = JSONObject()
            try {
                // Reading readableDatabase.path opens the database if needed; a file that does not
                // exist reports 0 bytes.
                val dbPath = db.readableDatabase.path
                val dbFile = File(dbPath)
                val dbSize = if (dbFile.exists()) dbFile.length() else 0L
                storageInfo.put("databaseBytes", dbSize)

                // StatFs describes the storage volume holding the app's files folder, not just
                // this app's own usage.
                val stat = StatFs(act.filesDir.absolutePath)
                val availableBytes = stat.availableBytes
                val totalBytes = stat.totalBytes
                storageInfo.put("availableBytes", availableBytes)
                storageInfo.put("totalBytes", totalBytes)
            } catch (e: Exception) {
                storageInfo.put("error", e.message)
            }
            metrics.put("storage", storageInfo)

            // 3. Sync details (empty object if unavailable)
            metrics.put(
                "sync_detail",
                runCatching { JSONObject(db.getEnhancedSyncStatus()) }.getOrElse { JSONObject() }
            )

            // A failed watermark read is reported as 0 instead of failing the whole health report.
            metrics.put(
                "change_sequence",
                runCatching { db.getChangeSequenceWatermark() }.getOrDefault(0L)
            )
            // These backup values are fixed literals in this method, not read from BackupManager.
            metrics.put("backup_security", JSONObject().apply {
                put("mode", "ANDROID_KEYSTORE_DEVICE_BOUND")
                put("portable", false)
                put("legacy_restore_supported", true)
            })
            metrics.put("success", true)
            metrics.toString()
        } catch (e: Exception) {
            Log.e("WebAppInterface", "Error in getDeviceHealth", e)
            JSONObject()
                .put("success", false)
                .put("error", e.message)
                .toString()
        }
    }

    @JavascriptInterface
    fun runFullIntegrityCheck(callbackName: String) {
        // getActiveDb is outside any try here, so with no active store the exception goes back to
        // the bridge caller and the callback never runs.
        val db = getActiveDb()
        db.runFullIntegrityCheck { result ->
            act.runOnUiThread {
                // evaluateJavascript must be called on the main thread, hence the post. The result
                // is wrapped by JSONObject.quote as a string literal, and the callback runs only
                // if window has a property with that name.
                act.webView.evaluateJavascript("if(window.$callbackName) window.$callbackName(${JSONObject.quote(result)});", null)
            }
        }
    }

    @JavascriptInterface
    fun openRegisterSession(storeId: String?, deviceId: String, registerId: String?, businessDate: String, openingCashStr: String, openedBy: String?): Boolean {
        return try {
            // All values, including the cash amount as a string, are passed unchanged; any
            // exception, such as no active store, returns false, the same as a refusal from the
            // helper.
            getActiveDb().openRegisterSession(storeId, deviceId, registerId, businessDate, openingCashStr, openedBy)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "openRegisterSession failed: ${e.message}")
            false
        }
    }

    @JavascriptInterface
    fun addCashMovement(sessionId: String, type: String, direction: String, amountStr: String, reason: String?, createdBy: String?): Boolean {
        return try {
            // A false answer can come either from the helper itself or from an exception, such as
            // no active store; the page cannot tell them apart.
            getActiveDb().addCashMovement(sessionId, type, direction, amountStr, reason, createdBy)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "addCashMovement failed: ${e.message}")
            false
        }
    }

    @JavascriptInterface
    fun markSessionNeedsReclosure(sessionId: String): Boolean {
        return try {
            // Returns the helper's boolean, or false if the call throws.
            getActiveDb().markSessionNeedsReclosure(sessionId)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "markSessionNeedsReclosure failed: ${e.message}")
            false
        }
    }

    @JavascriptInterface
    fun closeRegisterSession(sessionId: String, physicalCashStr: String, closedBy: String?): Boolean {
        return try {
            // The counted cash is passed as text, unchanged, to the database helper; any exception
            // gives false.
            getActiveDb().closeRegisterSession(sessionId, physicalCashStr, closedBy)
        } catch (e: Exception) {
            Log.e("WebAppInterface", "closeRegisterSession failed: ${e.message}")
            false
        }
    }

    @JavascriptInterface
    fun processUdharSyncPayload(payload: String): Boolean {
        return false // Not supported; always rejects the payload
    }
}

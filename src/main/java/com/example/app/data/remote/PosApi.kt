/*
 * Wraps a JSON-over-HTTP point-of-sale backend, where each endpoint method builds a path and an
 * optional JSONObject body and hands them to request. request sends the call asynchronously with
 * OkHttp, turns the reply into a JSONObject and posts the result to the main thread as (json,
 * error): success gives an object and a null error, failure gives null and a message. The auth
 * calls write the returned token and names into the shared SessionStore, and request reads that
 * token on every call to add a Bearer header, so authorized endpoints depend on an earlier login,
 * register or verifySignup. Two top-level extensions turn JSON arrays into Product and
 * UdharCustomer lists, trying alternate field names.
 */
package com.example.app.data.remote

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.example.app.ServerSettings
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

// ── Minimal JSON helpers ─────────────────────────────────────────────────────
fun JSONArray?.toProducts(): List<Product> = buildList {
    // A null array yields an empty list instead of throwing, so optJSONArray results can be passed
    // in directly.
    if (this@toProducts == null) return@buildList
    for (i in 0 until length()) {
        // getJSONObject throws JSONException when an element is not an object, so every element
        // must be a JSON object.
        val item = getJSONObject(i)
        // opt getters do not throw on missing keys: absent strings become empty, absent doubles
        // NaN and absent booleans false, while sku falls back to barcode when sku is absent.
        add(Product(
            id         = item.optString("id"),
            name       = item.optString("name"),
            sku        = item.optString("sku", item.optString("barcode")),
            price      = item.optDouble("price"),
            stock      = item.optDouble("stock"),
            image      = item.optString("image"),
            isTrending = item.optBoolean("is_trending"),
            category   = item.optString("category_name"),
        ))
    }
}

/** Parses a JSON array of udhar customers into typed UdharCustomer entries */
fun JSONArray?.toUdharCustomers(): List<UdharCustomer> = buildList {
    // A null array yields an empty list, the same as toProducts.
    if (this@toUdharCustomers == null) return@buildList
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        // Each field tries a primary key and then an alternate (name then full_name, phone_no then
        // phone_number, trust_score then credit_score), and score is 100 when neither score key
        // exists; e.g. {"credit_score":40} gives score 40, and a missing total_due_amount gives
        // due NaN.
        add(UdharCustomer(
            id    = item.optString("id"),
            name  = item.optString("name", item.optString("full_name")),
            phone = item.optString("phone_no", item.optString("phone_number")),
            due   = item.optDouble("total_due_amount"),
            score = item.optInt("trust_score", item.optInt("credit_score", 100)),
        ))
    }
}

class PosApi(
    private val context: Context,
    private val session: SessionStore
) {
    companion object {
        /**
         * Read through a getter on every access, so a change to ServerSettings.posApiUrl applies
         * to the next request without a new PosApi.
         */
        val BASE_URL: String get() = ServerSettings.posApiUrl
    }

    /**
     * A connection may take up to 20 s and each read up to 30 s before the call ends in onFailure
     * with an IOException.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * OkHttp calls back on a worker thread, so finish posts each callback through this main-looper
     * Handler and UI code in callbacks runs on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * The URL is BASE_URL and path joined as plain text, so path must start with a slash and carry
     * any query string already encoded.
     */
    fun request(
        method: String,
        path: String,
        body: JSONObject? = null,
        callback: (JSONObject?, String?) -> Unit
    ) {
        val builder = Request.Builder()
            .url(BASE_URL + path)
            .header("Accept", "application/json")

        // The token is read when the request is built, so a call made right after login carries
        // the new token, and with no token the header is left out.
        session.token?.let { builder.header("Authorization", "Bearer $it") }

        // A null body is sent as "{}", and the body is built for every method but attached only
        // for PUT and POST.
        val json = (body ?: JSONObject()).toString()
        val requestBody = json.toRequestBody("application/json; charset=utf-8".toMediaType())

        // A method outside these four matches no branch, so the builder keeps OkHttp's default
        // GET.
        when (method) {
            "GET" -> builder.get()
            "PUT" -> builder.put(requestBody)
            "POST" -> builder.post(requestBody)
            "DELETE" -> builder.delete()
        }

        // enqueue returns at once, and later either onFailure or onResponse runs for this call.
        client.newCall(builder.build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Transport failures such as no connection or a timeout report the exception
                // message, or a fixed text when it has none.
                finish(callback, null, e.message ?: "Network unavailable")
            }

            override fun onResponse(call: Call, response: Response) {
                // use closes the response after reading, which releases the connection even if
                // parsing throws.
                response.use {
                    // A missing body reads as an empty string, which fails both JSON parses below
                    // and ends up as raw "".
                    val text = it.body?.string().orEmpty()
                    // Accept an object, wrap a bare array under "data", otherwise keep the raw text
                    val parsed = runCatching { JSONObject(text) }.getOrNull()
                        ?: runCatching { JSONObject().put("data", JSONArray(text)) }.getOrNull()
                        ?: JSONObject().put("raw", text)

                    // Any 2xx status passes the parsed object on, even when it holds only the raw
                    // text.
                    if (response.isSuccessful) finish(callback, parsed, null)
                    else {
                        // Error text is taken from message, then error, then a status fallback;
                        // e.g. a 404 with an HTML body has neither key and gives "Server error
                        // (404)".
                        val message = parsed.optString("message").ifBlank {
                            parsed.optString("error")
                        }
                        finish(callback, null, message.ifBlank { "Server error (${response.code})" })
                    }
                }
            }
        })
    }

    /**
     * Returns the result of Handler.post, which is false if the main looper is quitting, and in
     * that case the callback never runs.
     */
    private fun finish(callback: (JSONObject?, String?) -> Unit, json: JSONObject?, error: String?): Boolean =
        main.post { callback(json, error) }

    /**
     * On success this saves the token, staff name and store name to the session before calling
     * back with null, and on failure it passes only the error text.
     */
    fun login(username: String, password: String, callback: (String?) -> Unit) {
        request(
            "POST",
            "/api/auth/pos/login",
            JSONObject().put("username", username).put("password", password)
        ) { response, error ->
            if (error != null) return@request callback(error)
            // The !! relies on request passing a non-null object whenever error is null, and a
            // reply without a token stores "", which SessionStore treats as blank and so leaves
            // the offline-validity stamps unchanged.
            session.token = response!!.optString("token")
            session.staffName = response.optJSONObject("user")?.optString("name").orEmpty()
            // The store name becomes "My Store" both when store is absent and when it lacks
            // store_name.
            session.storeName = response.optJSONObject("store")?.optString("store_name", "My Store") ?: "My Store"
            callback(null)
        }
    }

    /**
     * Updates the session the same way login does, using this endpoint's reply.
     */
    fun register(
        storeName: String,
        phone: String,
        email: String,
        password: String,
        callback: (String?) -> Unit
    ) {
        request(
            "POST",
            "/api/auth/pos/register",
            JSONObject()
                .put("store_name", storeName)
                .put("phone_no", phone)
                .put("email", email)
                .put("password", password)
        ) { response, error ->
            if (error != null) return@request callback(error)
            session.token = response!!.optString("token")
            session.staffName = response.optJSONObject("user")?.optString("name").orEmpty()
            session.storeName = response.optJSONObject("store")?.optString("store_name", "My Store") ?: "My Store"
            callback(null)
        }
    }

    /**
     * session_id is needed later by verifySignup; it is null on error and "" when a successful
     * reply lacks the key.
     */
    fun sendSignupOtp(phone: String, callback: (String?, String?) -> Unit) =
        request("POST", "/api/auth/pos/signup/send-otp", JSONObject().put("phone_no", phone)) { res, err ->
            callback(res?.optString("session_id"), err)
        }

    /**
     * Takes the session_id from sendSignupOtp, always sends accept_tc as true, and on success
     * updates the session the same way login does.
     */
    fun verifySignup(
        sessionId: String,
        phone: String,
        otp: String,
        shopName: String,
        pin: String,
        callback: (String?) -> Unit
    ) {
        request(
            "POST",
            "/api/auth/pos/signup/verify-create",
            JSONObject()
                .put("session_id", sessionId)
                .put("phone_no", phone)
                .put("otp", otp)
                .put("store_name", shopName)
                .put("pin", pin)
                .put("accept_tc", true)
        ) { response, error ->
            if (error != null) return@request callback(error)
            session.token = response!!.optString("token")
            session.staffName = response.optJSONObject("user")?.optString("name").orEmpty()
            session.storeName = response.optJSONObject("store")?.optString("store_name", "My Store") ?: "My Store"
            callback(null)
        }
    }

    /**
     * session_id and user_id are needed by resetPassword together with the OTP, and all three
     * values are null when the request fails.
     */
    fun sendForgotOtp(username: String, callback: (String?, String?, String?, String?) -> Unit) =
        request("POST", "/api/auth/pos/forgot-password/send-otp", JSONObject().put("username", username)) { res, err ->
            callback(res?.optString("session_id"), res?.optString("user_id"), res?.optString("masked_phone"), err)
        }

    /**
     * Only the error reaches the callback, so success shows up as a null argument.
     */
    fun resetPassword(
        sessionId: String,
        otp: String,
        userId: String,
        newPassword: String,
        callback: (String?) -> Unit
    ) = request(
        "POST",
        "/api/auth/pos/forgot-password/reset",
        JSONObject()
            .put("session_id", sessionId)
            .put("otp", otp)
            .put("user_id", userId)
            .put("new_password", newPassword)
    ) { _, err -> callback(err) }

    /**
     * Clears the local session whatever the result, including a network failure, so the device
     * signs out even when offline.
     */
    fun logout(callback: () -> Unit) = request("POST", "/api/auth/pos/logout", JSONObject()) { _, _ ->
        session.clearAuthSession()
        callback()
    }

    /**
     * Reads the list from data, which also covers a bare array that request wrapped, or else from
     * products; if neither exists, toProducts returns an empty list.
     */
    fun products(query: String = "", callback: (List<Product>?, String?) -> Unit) =
        request("GET", "/api/products", null) { res, err ->
            if (err != null) return@request callback(null, err)
            val array = res!!.optJSONArray("data") ?: res.optJSONArray("products")
            callback(array.toProducts(), null)
        }

    /**
     * Passes the whole stats object to the caller, and dateQuery leaves blank dates out of the
     * URL.
     */
    fun dashboard(dateFrom: String = "", dateTo: String = "", callback: (JSONObject?, String?) -> Unit) =
        request(
            "GET",
            "/api/admin/dashboard-stats" + dateQuery(dateFrom, dateTo),
            null,
            callback
        )

    /**
     * Asks for at most five invoices and returns the invoices array, or null on error or when the
     * key is missing.
     */
    fun recentInvoices(callback: (JSONArray?, String?) -> Unit) =
        request("GET", "/api/admin/invoices?limit=5", null) { res, err ->
            callback(res?.optJSONArray("invoices"), err)
        }

    /**
     * The search uses & because the path already has ?limit=100, and the text is URL-encoded as
     * UTF-8, e.g. "a b" becomes q=a+b.
     */
    fun invoices(query: String = "", callback: (JSONArray?, String?) -> Unit) =
        request(
            "GET",
            "/api/admin/invoices?limit=100" + if (query.isBlank()) "" else "&q=${java.net.URLEncoder.encode(query, "UTF-8")}",
            null
        ) { res, err -> callback(res?.optJSONArray("invoices"), err) }

    /**
     * invoiceId is placed in the path without encoding.
     */
    fun invoiceDetail(invoiceId: String, callback: (JSONObject?, String?) -> Unit) =
        request("GET", "/api/admin/invoices/$invoiceId", null, callback)

    /**
     * Sends a PUT whose body is an empty object.
     */
    fun markInvoicePaid(invoiceId: String, callback: (String?) -> Unit) =
        request("PUT", "/api/admin/invoices/$invoiceId/mark-paid", JSONObject()) { _, err -> callback(err) }

    /**
     * The search starts with ? because this path has no other parameters.
     */
    fun customers(query: String = "", callback: (JSONArray?, String?) -> Unit) =
        request(
            "GET",
            "/api/admin/customers" + if (query.isBlank()) "" else "?q=${java.net.URLEncoder.encode(query, "UTF-8")}",
            null
        ) { res, err -> callback(res?.optJSONArray("customers"), err) }

    /**
     * Returns at most 100 expenses from the expenses key.
     */
    fun expenses(callback: (JSONArray?, String?) -> Unit) =
        request("GET", "/api/admin/expenses?limit=100", null) { res, err ->
            callback(res?.optJSONArray("expenses"), err)
        }

    /**
     * The date string is sent as given under expense_date.
     */
    fun addExpense(date: String, category: String, amount: Double, description: String, callback: (String?) -> Unit) =
        request(
            "POST",
            "/api/admin/expenses",
            JSONObject().put("expense_date", date).put("category", category).put("amount", amount).put("description", description)
        ) { _, err -> callback(err) }

    fun salesOverview(dateFrom: String = "", dateTo: String = "", callback: (JSONObject?, String?) -> Unit) =
        request("GET", "/api/admin/sales-overview" + dateQuery(dateFrom, dateTo), null, callback)

    /**
     * Joins only non-blank dates; e.g. ("A", "B") gives "?date_from=A&date_to=B", ("A", "") gives
     * "?date_from=A" and two blanks give "". Values are inserted unencoded, so they must already
     * be URL-safe.
     */
    private fun dateQuery(dateFrom: String, dateTo: String): String {
        val params = mutableListOf<String>()
        if (dateFrom.isNotBlank()) params += "date_from=$dateFrom"
        if (dateTo.isNotBlank()) params += "date_to=$dateTo"
        return if (params.isEmpty()) "" else "?" + params.joinToString("&")
    }

    fun topProducts(callback: (JSONObject?, String?) -> Unit) =
        request("GET", "/api/admin/top-products", null, callback)

    fun commandAnalytics(callback: (JSONObject?, String?) -> Unit) =
        request("GET", "/api/admin/command-center/analytics", null, callback)

    fun commandSettings(callback: (JSONObject?, String?) -> Unit) =
        request("GET", "/api/admin/command-center/settings", null, callback)

    /**
     * Sends an empty POST and passes back only the error.
     */
    fun fireRiskReminders(callback: (String?) -> Unit) =
        request("POST", "/api/admin/command-center/remind-risks", JSONObject()) { _, err -> callback(err) }

    /**
     * Returns the staff array, or null on error or when the key is missing.
     */
    fun staff(callback: (JSONArray?, String?) -> Unit) =
        request("GET", "/api/admin/staff", null) { res, err -> callback(res?.optJSONArray("staff"), err) }

    fun addStaff(name: String, username: String, password: String, callback: (String?) -> Unit) =
        request("POST", "/api/admin/staff", JSONObject().put("name", name).put("username", username).put("password", password)) { _, err -> callback(err) }

    /**
     * Sends an empty PUT, so the request itself names no target state.
     */
    fun toggleStaff(id: String, callback: (String?) -> Unit) =
        request("PUT", "/api/admin/staff/$id/toggle", JSONObject()) { _, err -> callback(err) }

    fun resetStaffPassword(id: String, password: String, callback: (String?) -> Unit) =
        request("PUT", "/api/admin/staff/$id/reset-password", JSONObject().put("new_password", password)) { _, err -> callback(err) }

    /**
     * cost is sent as buying_price along with the sale price.
     */
    fun addProduct(name: String, price: Double, cost: Double, stock: Double, callback: (String?) -> Unit) =
        request(
            "POST",
            "/api/admin/products",
            JSONObject().put("name", name).put("price", price).put("buying_price", cost).put("stock", stock)
        ) { _, err -> callback(err) }

    /**
     * Results come from the products key, unlike the admin lists, which use their own keys.
     */
    fun globalCatalog(query: String = "", callback: (JSONArray?, String?) -> Unit) =
        request(
            "GET",
            "/api/admin/global-catalog" + if (query.isBlank()) "" else "?q=${java.net.URLEncoder.encode(query, "UTF-8")}",
            null
        ) { res, err -> callback(res?.optJSONArray("products"), err) }

    /**
     * productId identifies a global catalog entry, and the price and stock are sent with it.
     */
    fun addGlobalProduct(productId: String, price: Double, stock: Double, callback: (String?) -> Unit) =
        request(
            "POST",
            "/api/admin/shop-products/add-global",
            JSONObject().put("product_id", productId).put("price", price).put("stock", stock)
        ) { _, err -> callback(err) }

    /**
     * cost comes as a separate argument because Product has no cost field, and image, category and
     * isTrending are not sent.
     */
    fun updateProduct(product: Product, cost: Double, callback: (String?) -> Unit) =
        request(
            "PUT",
            "/api/admin/products/${product.id}",
            JSONObject()
                .put("name", product.name)
                .put("sku", product.sku)
                .put("price", product.price)
                .put("buying_price", cost)
                .put("stock", product.stock)
        ) { _, err -> callback(err) }

    /**
     * The subtotal is computed here as the sum of price × quantity; e.g. 50.0×2 plus 25.5×1 gives
     * 125.5, which is also sent as the amount of the single payment.
     */
    fun checkout(items: Collection<CartItem>, customerId: String?, paymentMode: String, callback: (JSONObject?, String?) -> Unit) {
        val subtotal = items.sumOf { it.product.price * it.quantity }
        // For a blank or null id, put(…, null) in org.json removes the key, so customerId is left
        // out of the payload.
        val payload = JSONObject()
            .put("customerId", if (customerId.isNullOrBlank()) null else customerId)
            .put("subtotal", subtotal)
            .put("discount", 0)
            .put("tax", 0)
        // Each line sends its id, name, unit price and quantity.
        val itemArray = JSONArray()
        items.forEach {
            itemArray.put(JSONObject().put("product_id", it.product.id).put("name", it.product.name).put("price", it.product.price).put("quantity", it.quantity))
        }
        payload.put("items", itemArray).put(
            "payments",
            JSONArray().put(JSONObject().put("mode", paymentMode).put("amount", subtotal))
        )
        // The raw callback hands the caller the server's full sale reply.
        request("POST", "/api/pos/sell/purchase", payload, callback)
    }

    fun udharCustomers(callback: (List<UdharCustomer>?, String?) -> Unit) =
        request("GET", "/api/admin/udhar/customers", null) { res, err ->
            if (err != null) return@request callback(null, err)
            // A missing customers array becomes an empty list through toUdharCustomers.
            callback(res!!.optJSONArray("customers").toUdharCustomers(), null)
        }

    /**
     * Sends the name and phone_no and passes back only the error.
     */
    fun addCustomer(name: String, phone: String, callback: (String?) -> Unit) =
        request(
            "POST",
            "/api/admin/customers/direct-create",
            JSONObject().put("name", name).put("phone_no", phone)
        ) { _, err -> callback(err) }

    fun udharCustomerDetail(customerId: String, callback: (JSONObject?, String?) -> Unit) =
        request("GET", "/api/admin/udhar/customer/$customerId", null, callback)

    /**
     * The payment goes out as total_paid with payment_method set to mode.
     */
    fun recordUdharPayment(id: String, amount: Double, mode: String, callback: (String?) -> Unit) =
        request(
            "POST",
            "/api/admin/udhar/pay",
            JSONObject().put("customer_id", id).put("total_paid", amount).put("payment_method", mode)
        ) { _, err -> callback(err) }

    /**
     * note is sent as description for the manual udhar entry.
     */
    fun addManualUdhar(id: String, amount: Double, note: String, callback: (String?) -> Unit) =
        request(
            "POST",
            "/api/admin/udhar/manual",
            JSONObject().put("customer_id", id).put("amount", amount).put("description", note)
        ) { _, err -> callback(err) }
}

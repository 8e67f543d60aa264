package com.example.app.data.remote

import org.json.JSONArray

// ── Minimal JSON helpers ─────────────────────────────────────────────────────
fun JSONArray?.toProducts(): List<Product> = buildList {
    // A null array yields an empty list rather than throwing.
    if (this@toProducts == null) return@buildList
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        // Missing fields fall back to empty strings, NaN for doubles, false for flags; sku falls
        // back to barcode.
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
    // A null array yields an empty list rather than throwing.
    if (this@toUdharCustomers == null) return@buildList
    for (i in 0 until length()) {
        val item = getJSONObject(i)
        add(UdharCustomer(
            id    = item.optString("id"),
            name  = item.optString("name", item.optString("full_name")),
            phone = item.optString("phone_no", item.optString("phone_number")),
            due   = item.optDouble("total_due_amount"),
            score = item.optInt("trust_score", item.optInt("credit_score", 100)),
        ))
    }
}

/*
 * Moshi model of an invoice receipt that maps snake_case JSON keys to camelCase properties; every
 * field is nullable and defaults to null, so absent keys decode to null.
 */
package com.example.app.bridge

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InvoiceReceipt(
    @Json(name = "bill_no") val billNo: String? = null,
    @Json(name = "customer_name") val customerName: String? = null,
    val date: String? = null,
    @Json(name = "created_at") val createdAt: String? = null,
    @Json(name = "total_amount") val totalAmount: Double? = null,
    val total: Double? = null,
    val items: List<InvoiceReceiptItem>? = null,
)

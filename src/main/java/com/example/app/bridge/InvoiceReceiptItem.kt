/*
 * Moshi model of one receipt line; every field is nullable, so missing keys decode to null.
 */
package com.example.app.bridge

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class InvoiceReceiptItem(
    @Json(name = "product_name") val productName: String? = null,
    val name: String? = null,
    val quantity: Int? = null,
    val price: Double? = null,
)

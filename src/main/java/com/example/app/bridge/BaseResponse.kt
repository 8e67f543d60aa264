/*
 * Moshi result model with a success flag and an optional operation id and error text.
 */
package com.example.app.bridge

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class BaseResponse(
    val success: Boolean,
    val local_operation_id: String? = null,
    val error: String? = null,
)

/*
 * Moshi request for queuing an operation, with an idempotency key, an optional base revision and a
 * payload map.
 */
package com.example.app.bridge

import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class EnqueueOperationRequest(
    val operation_type: String,
    val idempotency_key: String,
    val base_revision: Int? = null,
    val payload: Map<String, Any>,
)

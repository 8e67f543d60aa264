package com.example.app.data.local

import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import org.json.JSONObject

/**
 * Private constructor with the application context, so the helper never holds an Activity; the
 * schema version passed to SQLiteOpenHelper is 2.
 */
class DatabaseHelper private constructor(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    2
) {

    data class SyncOutboxItem(
        val rowId: Long,
        val operationId: String,
        val operationType: String,
        val payload: String
    )

    /**
     * Leased outbox row carrying its idempotency key, payload hash and attempt count.
     */
    data class LeasedOutboxItem(
        val rowId: Long,
        val operationId: String,
        val idempotencyKey: String,
        val operationType: String,
        val envelope: String,
        val payloadHash: String,
        val attempts: Int
    )

    data class ReconcileOperation(
        val rowId: Long,
        val operationId: String,
        val payloadHash: String,
        val serverEntityId: String?,
        val acknowledgedAt: Long
    )

    /**
     * Normalized return JSON with its total and udhar amounts as Doubles.
     */
    private data class ReturnFinancialPlan(
        val normalized: JSONObject,
        val totalAmount: Double,
        val udharAmount: Double
    )

}

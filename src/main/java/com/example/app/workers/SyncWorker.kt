/*
 * Pushes queued outbox operations for one store session to the server as a WorkManager job. doWork
 * validates its input, then holds SyncPipelineGuard.mutex for the whole run and checks the session
 * before opening the worker database and before each item. Each item is leased under a per-run
 * owner id and posted with the device id added. The response then marks the item acknowledged,
 * retried with backoff, or terminal, and any retry makes the whole job ask for a retry.
 */
package com.example.app.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.app.KhataApplication
import com.example.app.ServerSettings
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class SyncWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    /**
     * A push waits up to 15 seconds to connect and 30 seconds per read.
     */
    private val client = OkHttpClient.Builder().connectTimeout(15, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS).build()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // The job fails outright if the store id is missing or the generation is still the -1
        // default, because the run cannot then be matched to a session.
        val targetStoreId = inputData.getString("store_id") ?: return@withContext Result.failure()
        val targetGeneration = inputData.getLong("session_generation", -1L)
        if (targetGeneration == -1L) return@withContext Result.failure()
        // The session checks run inside the lock, so they see the session state at the moment of
        // pushing.
        SyncPipelineGuard.mutex.withLock {
            val container = (applicationContext as KhataApplication).container
            val sessionStore = container.sessionStore
            // The session changed since this work was enqueued; nothing left to push for it.
            if (sessionStore.storeId != targetStoreId || sessionStore.sessionGeneration != targetGeneration) {
                return@withContext Result.success()
            }
            // If the database cannot be opened, the job returns failure rather than retry, so
            // WorkManager does not rerun it.
            val db = try {
                container.openWorkerDatabase(targetStoreId, targetGeneration)
            } catch (error: Exception) {
                return@withContext Result.failure()
            }
            // use closes the database on every path, including the early returns from withContext.
            db.use { database ->
                if (sessionStore.networkMode == "OFFLINE") return@withContext Result.success()
                // With no token, the job asks to be retried later instead of failing.
                val token = sessionStore.token ?: return@withContext Result.retry()
                var retryRequired = false
                // A random suffix gives each run its own lease owner, even for runs on the same
                // device.
                val batchOwnerId = "push:${sessionStore.deviceId}:${UUID.randomUUID()}"
                database.recoverExpiredSyncLeases()

                // Push at most 50 outbox items per run, stopping when the outbox is empty.
                for (attempt in 0 until 50) {
                    // If the session changes mid-run, pushing stops and the job reports success,
                    // leaving items that were never acquired untouched.
                    if (sessionStore.storeId != targetStoreId || sessionStore.sessionGeneration != targetGeneration) return@withContext Result.success()
                    coroutineContext.ensureActive()
                    // A null item ends the loop early.
                    val item = database.acquireNextSyncOperation(batchOwnerId) ?: break
                    try {
                        val envelope = JSONObject(item.envelope).put("device_id", sessionStore.deviceId)
                        val request = Request.Builder()
                            .url("${ServerSettings.syncUrl}/api/pos/sync/push")
                            .header("Authorization", "Bearer $token")
                            .post(envelope.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
                            .build()
                        client.newCall(request).execute().use { response ->
                            val responseText = response.body?.string().orEmpty()
                            // A body that is not JSON is wrapped as a message, so the error branch
                            // still has readable text.
                            val payload = runCatching { JSONObject(responseText) }.getOrElse { JSONObject().put("message", responseText) }
                            if (response.isSuccessful) {
                                // A 2xx counts only if the server echoes this item's operation id,
                                // idempotency key and payload hash with status COMMITTED. On any
                                // mismatch the raw response is stored as a retry reason.
                                val acknowledged = payload.optString("operation_id") == item.operationId &&
                                    payload.optString("idempotency_key") == item.idempotencyKey &&
                                    payload.optString("payload_hash") == item.payloadHash &&
                                    payload.optString("status") == "COMMITTED"
                                if (!acknowledged) {
                                    database.markSyncRetry(item.rowId, "ACK_VALIDATION_FAILED:$responseText", retryDelay(item.attempts))
                                    retryRequired = true
                                    // This leaves only the response block, and the loop moves on
                                    // to the next item.
                                    return@use
                                }
                                database.markSyncAcknowledged(
                                    item.rowId,
                                    responseText,
                                    payload.optString("server_entity_id").takeIf(String::isNotBlank),
                                    if (payload.has("change_sequence")) payload.optLong("change_sequence") else null
                                )
                            } else {
                                val errorCode = payload.optString("error")
                                val message = payload.optString("message").ifBlank { "HTTP ${response.code}" }
                                // A 409 with PROCESSING retries and other 409s become CONFLICT. A
                                // 400 becomes DEAD_LETTER, and 401, 403, 408, 429 and 5xx retry.
                                // Any other code, such as 404, becomes REJECTED.
                                if (response.code == 409 && errorCode == "PROCESSING") {
                                    database.markSyncRetry(item.rowId, "PROCESSING:$message", retryDelay(item.attempts))
                                    retryRequired = true
                                } else if (response.code == 409) {
                                    database.markSyncTerminal(item.rowId, "CONFLICT", "$errorCode:$message", responseText)
                                } else if (response.code == 400) {
                                    database.markSyncTerminal(item.rowId, "DEAD_LETTER", "$errorCode:$message", responseText)
                                } else if (response.code in listOf(401, 403, 408, 429) || response.code >= 500) {
                                    database.markSyncRetry(item.rowId, "HTTP_${response.code}:$message", retryDelay(item.attempts))
                                    retryRequired = true
                                } else {
                                    database.markSyncTerminal(item.rowId, "REJECTED", "HTTP_${response.code}:$message", responseText)
                                }
                            }
                        }
                    } catch (error: CancellationException) {
                        // Cancellation is rethrown, so it is not recorded as a retry on the item.
                        throw error
                    } catch (error: Exception) {
                        // Any other exception, such as an IO failure from execute, schedules a
                        // retry with the exception message as the reason.
                        database.markSyncRetry(item.rowId, error.message ?: "NETWORK_ERROR", retryDelay(item.attempts))
                        retryRequired = true
                    }
                }
                // One retried item makes the whole run return retry, even if other items were
                // acknowledged.
                if (retryRequired) Result.retry() else Result.success()
            }
        }
    }

    // Exponential backoff starting at 15 seconds, capped at 15 minutes.
    private fun retryDelay(attempts: Int): Long {
        // attempts is clamped to 1..8, so 0 gives 15000 ms and 3 gives 15000 × 4 = 60000 ms. At 8
        // the product is 1920000 ms, which the cap cuts to 900000 ms.
        val multiplier = 1L shl (attempts.coerceIn(1, 8) - 1)
        return (15_000L * multiplier).coerceAtMost(15 * 60_000L)
    }
}

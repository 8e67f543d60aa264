/*
 * Checks in the background that operations the local database marks as acknowledged really exist
 * on the server, are committed and have not changed. It takes the shared sync mutex and confirms
 * its input still matches the current session. It then opens that session's database, posts up to
 * 100 operation ids to the sync status endpoint, and compares each returned entry by operation id
 * and payload hash. Every outcome is logged as a sync event, and missing or differing operations
 * also become conflicts. Network or parse errors ask WorkManager to retry.
 */
package com.example.app.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.app.KhataApplication
import com.example.app.ServerSettings
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

class ReconciliationWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {
    /**
     * One client per worker instance, and each run makes at most one request with it.
     */
    private val client = OkHttpClient()

    /**
     * Runs on the IO dispatcher because the database work and the OkHttp execute call below block
     * the calling thread.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val storeId = inputData.getString("store_id")
        val sessionGeneration = inputData.getLong("session_generation", -1L)
        // Both keys are written by SyncManager; -1 is the default when the generation key is
        // absent, so such input ends as a permanent failure rather than a retry.
        if (storeId == null || sessionGeneration == -1L) return@withContext Result.failure()

        // The session check sits inside the lock, so it judges the session as it stands when this
        // run actually proceeds, not when it was queued.
        return@withContext SyncPipelineGuard.mutex.withLock {
            val appContainer = (applicationContext as KhataApplication).container
            val sessionStore = appContainer.sessionStore
            // Work scheduled for another store or an older session is obsolete
            if (sessionStore.storeId != storeId || sessionStore.sessionGeneration != sessionGeneration) {
                // Success rather than failure, so obsolete work ends quietly instead of being
                // retried.
                return@withLock Result.success()
            }
            // A database that cannot be opened counts as permanent: the result is failure, with no
            // retry.
            val database = try {
                appContainer.openWorkerDatabase(storeId, sessionGeneration)
            } catch (e: Exception) {
                return@withLock Result.failure()
            }
            // use closes the database on every exit path, including the early returns from
            // withLock below.
            database.use { db ->
                if (sessionStore.networkMode == "OFFLINE") return@withLock Result.success()
                // A missing token asks for a retry instead of ending the work.
                val token = sessionStore.token ?: return@withLock Result.retry()

                // At most 100 acknowledged operations are checked in one run.
                val acknowledgedOperations = db.getAcknowledgedForReconciliation(limit = 100)
                if (acknowledgedOperations.isEmpty()) return@withLock Result.success()

                try {
                    val body = JSONObject()
                        .put("operation_ids", JSONArray(acknowledgedOperations.map { it.operationId }))
                        .toString()
                    val request = Request.Builder()
                        .url("${ServerSettings.reconcileUrl}/api/pos/sync/status")
                        .header("Authorization", "Bearer $token")
                        .post(body.toRequestBody("application/json".toMediaType()))
                        .build()

                    // A non-2xx status throws with the response text, which the generic catch
                    // turns into a retry; the body is read inside use so the response is closed.
                    val response = client.newCall(request).execute().use { resp ->
                        val responseText = resp.body?.string().orEmpty()
                        if (!resp.isSuccessful) throw IllegalStateException(responseText)
                        JSONObject(responseText)
                    }

                    // Indexes the server reply by operation_id; if one id appears twice, as
                    // entries A then A2, only A2 is kept.
                    val serverMap = mutableMapOf<String, JSONObject>()
                    val serverOps = response.optJSONArray("operations") ?: JSONArray()
                    for (i in 0 until serverOps.length()) {
                        val op = serverOps.getJSONObject(i)
                        serverMap[op.optString("operation_id")] = op
                    }

                    for (localOp in acknowledgedOperations) {
                        val serverOp = serverMap[localOp.operationId]
                        // An acknowledged operation the server does not return at all is both
                        // logged and recorded as a conflict, with no server payload.
                        if (serverOp == null) {
                            db.logSyncEvent(
                                operationId = localOp.operationId,
                                phase = "RECONCILIATION",
                                eventType = "SERVER_MISSING",
                                status = "MISMATCH",
                                details = "Acknowledged locally but missing on server",
                            )
                            db.createConflict(
                                operationId = localOp.operationId,
                                type = "SERVER_MISSING",
                                localPayload = JSONObject().put("payload_hash", localOp.payloadHash).toString(),
                                serverPayload = null,
                            )
                            continue
                        }
                        // Any status other than COMMITTED, including an absent one that optString
                        // reads as an empty string, is logged as a mismatch but records no
                        // conflict.
                        if (serverOp.optString("status") != "COMMITTED") {
                            db.logSyncEvent(
                                operationId = localOp.operationId,
                                phase = "RECONCILIATION",
                                eventType = "SERVER_NOT_COMMITTED",
                                status = "MISMATCH",
                                details = serverOp.toString(),
                            )
                            continue
                        }

                        // Hash equality is the only content check: same id and COMMITTED but a
                        // different payload_hash becomes a HASH_MISMATCH conflict carrying both
                        // sides.
                        val serverHash = serverOp.optString("payload_hash")
                        if (serverHash != localOp.payloadHash) {
                            db.logSyncEvent(
                                operationId = localOp.operationId,
                                phase = "RECONCILIATION",
                                eventType = "HASH_MISMATCH",
                                status = "MISMATCH",
                                details = serverOp.toString(),
                            )
                            db.createConflict(
                                operationId = localOp.operationId,
                                type = "HASH_MISMATCH",
                                localPayload = JSONObject().put("payload_hash", localOp.payloadHash).toString(),
                                serverPayload = serverOp.toString(),
                            )
                        } else {
                            db.logSyncEvent(
                                operationId = localOp.operationId,
                                phase = "RECONCILIATION",
                                eventType = "RECONCILED",
                                status = "OK",
                                details = serverOp.toString(),
                            )
                        }
                    }
                    // Success once every fetched operation has been logged, whatever mismatches
                    // were found.
                    Result.success()
                } catch (e: CancellationException) {
                    // Rethrown so that cancelling the worker propagates instead of being turned
                    // into a retry by the catch below.
                    throw e
                } catch (e: Exception) {
                    // HTTP errors, malformed JSON and database errors while logging all end as a
                    // retry.
                    Result.retry()
                }
            }
        }
    }
}

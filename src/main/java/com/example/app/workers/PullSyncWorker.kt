/*
 * Pulls server changes into the local store database for one store session, in the background. It
 * holds a shared mutex and checks that the session still matches the store id and generation given
 * as input. It then opens a worker database and pages through the pull endpoint from the saved
 * watermark, committing each batch with its cursor. Pages left over after 20 requests, and any
 * network or commit error, end in a retry. A full run logs success and notifies the web page.
 */
package com.example.app.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.app.KhataApplication
import com.example.app.ServerSettings
import com.example.app.ui.MainActivity
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

class PullSyncWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Missing input ends in failure rather than retry, since a retry would get the same input.
        val expectedStoreId = inputData.getString("store_id") ?: return@withContext Result.failure()
        val expectedGeneration = inputData.getLong("session_generation", -1L)
        if (expectedGeneration == -1L) return@withContext Result.failure()

        // Holding SyncPipelineGuard.mutex means only one holder of that lock runs at a time.
        SyncPipelineGuard.mutex.withLock {
            val container = (applicationContext as KhataApplication).container
            val sessionStore = container.sessionStore
            // A stale session ends in success so the work is not retried for an outdated store or
            // generation.
            if (sessionStore.storeId != expectedStoreId || sessionStore.sessionGeneration != expectedGeneration) {
                return@withLock Result.success()
            }

            val workerHelper = try {
                container.openWorkerDatabase(expectedStoreId, expectedGeneration)
            } catch (e: Exception) {
                return@withLock Result.failure()
            }

            // use closes the helper on every return below, including the early ones.
            workerHelper.use { helper ->
                if (sessionStore.networkMode == "OFFLINE") {
                    return@withLock Result.success()
                }
                val token = sessionStore.token ?: return@withLock Result.retry()

                var after = helper.getChangeSequenceWatermark()
                try {
                    var hasMore = false
                    // With limit=500, one run applies at most 20 × 500 = 10,000 changes.
                    for (attempt in 0 until 20) {
                        // Checked again on every page, because the session can change between
                        // requests.
                        if (sessionStore.storeId != expectedStoreId || sessionStore.sessionGeneration != expectedGeneration) {
                            return@withLock Result.success()
                        }
                        currentCoroutineContext().ensureActive()
                        val request = Request.Builder()
                            .url("${ServerSettings.syncUrl}/api/pos/sync/pull?after=$after&limit=500&sync_protocol_version=v1")
                            .header("Authorization", "Bearer $token")
                            .get()
                            .build()
                        val json = client.newCall(request).execute().use { response ->
                            val text = response.body?.string().orEmpty()
                            // A non-2xx status throws and is caught below, where it is logged and
                            // retried.
                            if (!response.isSuccessful) throw IllegalStateException("PULL_HTTP_${response.code}")
                            JSONObject(text)
                        }
                        val changes = json.optJSONArray("changes") ?: JSONArray()
                        // Advance to the cursor returned by the server
                        after = json.optLong("next_cursor", after)
                        // The batch and the new cursor go to applyPullBatch together, so a failed
                        // commit leaves the watermark unadvanced.
                        if (!helper.applyPullBatch(changes, after)) {
                            throw IllegalStateException("PULL_LOCAL_COMMIT_FAILED:$after")
                        }
                        hasMore = json.optBoolean("has_more", false)
                        if (!hasMore) break
                    }
                    // Pages still remain after 20 requests, so the next run continues from the
                    // stored cursor.
                    if (hasMore) return@withLock Result.retry()
                    helper.logSyncEvent("SERVER", "PULL", "PULL_OK", "SUCCESS", "Authenticated pull completed")
                    MainActivity.instance?.get()?.let { activity ->
                        activity.runOnUiThread {
                            // WebView calls are made on the UI thread, so the event is posted
                            // through runOnUiThread.
                            activity.webView.evaluateJavascript("window.dispatchEvent(new CustomEvent('SyncCompleted'));", null)
                        }
                    }
                    Result.success()
                } catch (error: CancellationException) {
                    // Cancellation is rethrown so that stopping the worker is not logged as a pull
                    // failure.
                    throw error
                } catch (error: Exception) {
                    // The logged message is cut to 200 characters.
                    helper.logSyncEvent("SERVER", "PULL", "PULL_FAILED", "FAILED", error.message?.take(200) ?: "Server pull failed")
                    Result.retry()
                }
            }
        }
    }
}

/*
 * Registers this device with the control server and sends signed heartbeats, as unique WorkManager
 * work that needs a network: periodic, and once at once when asked (at sign-in). Holding one mutex,
 * doWork reads the session (nothing to do without a token and store, or in OFFLINE mode), gets the
 * device identity, synchronizes the clock, registers the device for this store and session when
 * ControlDatabase has none (saving the answer only while the session is unchanged), then posts a
 * heartbeat with the telemetry and the registration's device and binding ids and records the
 * outcome. An error status is recorded by its code, and a retry asked for where the server may
 * answer later.
 */
package com.example.app.control

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.app.KhataApplication
import com.example.app.ServerSettings
import com.example.app.data.remote.SessionStore
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

class ControlWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        fun schedule(context: Context, immediate: Boolean = false) {
            val constraints = Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
            val workManager = WorkManager.getInstance(context)
            workManager.enqueueUniquePeriodicWork(
                "DeviceControlHeartbeat", ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<ControlWorker>(15, TimeUnit.MINUTES).setConstraints(constraints).build()
            )
            if (immediate) workManager.enqueueUniqueWork(
                "DeviceControlNow", ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequestBuilder<ControlWorker>().setConstraints(constraints).build()
            )
        }
        private val mutex = Mutex()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        mutex.withLock {
            val session = (applicationContext as KhataApplication).container.sessionStore
            val token = session.token?.takeIf { it.isNotBlank() } ?: return@withLock Result.success()
            val storeId = session.storeId ?: return@withLock Result.success()
            val generation = session.sessionGeneration
            if (session.networkMode == "OFFLINE") return@withLock Result.success()
            ControlDatabase(applicationContext).use { db ->
                try {
                    val identityManager = DeviceIdentityManager(db)
                    val identity = identityManager.getOrCreate(session.deviceId)
                    val api = ControlApi(ServerSettings.controlBaseUrl, identityManager)
                    api.synchronizeClock()
                    val sessionHash = DeviceProtocol.hash(token)
                    val telemetry = DeviceTelemetry.collect(applicationContext, storeId)
                    val registration = db.registration(storeId, sessionHash) ?: run {
                        val body = JSONObject()
                            .put("store_id", storeId)
                            .put("installation_id", identity.installationId)
                            .put("key_id", identity.keyId)
                            .put("public_key_spki", identity.publicKeySpki)
                            .put("telemetry", telemetry)
                        val answer = api.post("/api/device/v1/register", body, token, identity)
                        // A sign-out or store switch while the call ran leaves the answer unsaved.
                        if (!unchanged(session, token, storeId, generation)) return@withLock Result.success()
                        db.saveRegistration(storeId, sessionHash, answer)
                        answer
                    }
                    api.post(
                        "/api/device/v1/heartbeat",
                        JSONObject().put("store_id", storeId).put("telemetry", telemetry),
                        token, identity,
                        registration.optString("device_id", "-"), registration.optString("binding_id", "-")
                    )
                    db.recordResult("OK", true)
                    Result.success()
                } catch (e: ControlApiException) {
                    db.recordResult(e.code, false)
                    if (e.status == 408 || e.status == 429 || e.status >= 500) Result.retry() else Result.failure()
                } catch (e: IOException) {
                    db.recordResult("NETWORK_ERROR", false)
                    Result.retry()
                }
            }
        }
    }

    /**
     * True only when the token, the store id and the session generation all still equal the given
     * values.
     */
    private fun unchanged(session: SessionStore, token: String, storeId: String, generation: Long) =
        session.token == token && session.storeId == storeId && session.sessionGeneration == generation
}

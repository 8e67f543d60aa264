/*
 * Schedules the per-store sync workers with WorkManager. Both entry points take the store id and
 * session generation from their arguments or from the current session. They pass these as input
 * data, so each worker can drop work meant for a different store or an older session.
 * schedulePeriodicSync sets up recurring push, pull and reconciliation jobs under store-scoped
 * unique names, while enqueueSync queues a one-time push followed by a pull. Every request needs a
 * connected network and carries a store tag.
 */
package com.example.app.workers

import android.content.Context
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.example.app.KhataApplication
import java.util.concurrent.TimeUnit

object SyncManager {
    /**
     * Shared by every request: work waits until any network is connected, with no other
     * conditions.
     */
    private fun constraints(): Constraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    private fun createInputData(storeId: String, sessionGeneration: Long): Data =
        Data.Builder()
            .putString("store_id", storeId)
            .putLong("session_generation", sessionGeneration)
            .build()

    fun schedulePeriodicSync(context: Context, storeId: String? = null, sessionGeneration: Long? = null) {
        val appContainer = (context.applicationContext as KhataApplication).container
        // With no explicit and no current store id, nothing is scheduled.
        val activeStoreId = storeId ?: appContainer.sessionStore.storeId ?: return
        val activeGeneration = sessionGeneration ?: appContainer.sessionStore.sessionGeneration
        val workManager = WorkManager.getInstance(context)

        // Cancel unique work registered under names not scoped to a store
        workManager.cancelUniqueWork("OfflineSyncV1Push")
        workManager.cancelUniqueWork("OfflineSyncV1Pull")
        workManager.cancelUniqueWork("OfflineSyncV1Reconciliation")
        workManager.cancelUniqueWork("OfflineSyncPeriodic")
        workManager.cancelUniqueWork("OfflinePullPeriodic")

        // Every request for the store carries this tag, so all of them can be found or cancelled
        // together.
        val periodicTag = "STORE_SYNC_$activeStoreId"

        // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
        val outbound = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints())
            .setInputData(createInputData(activeStoreId, activeGeneration))
            .addTag(periodicTag)
            .build()

        val pull = PeriodicWorkRequestBuilder<PullSyncWorker>(15, TimeUnit.MINUTES)
            .setConstraints(constraints())
            .setInputData(createInputData(activeStoreId, activeGeneration))
            .addTag(periodicTag)
            .build()

        // Reconciliation runs far less often, once every six hours.
        val reconciliation = PeriodicWorkRequestBuilder<ReconciliationWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints())
            .setInputData(createInputData(activeStoreId, activeGeneration))
            .addTag(periodicTag)
            .build()

        // UPDATE keeps an existing schedule under this name but replaces its request, so new input
        // data, such as a newer session generation, reaches later runs.
        workManager.enqueueUniquePeriodicWork(
            "OfflineSyncV1Push_$activeStoreId",
            ExistingPeriodicWorkPolicy.UPDATE,
            outbound,
        )
        workManager.enqueueUniquePeriodicWork(
            "OfflineSyncV1Pull_$activeStoreId",
            ExistingPeriodicWorkPolicy.UPDATE,
            pull,
        )
        workManager.enqueueUniquePeriodicWork(
            "OfflineSyncV1Reconciliation_$activeStoreId",
            ExistingPeriodicWorkPolicy.UPDATE,
            reconciliation,
        )
    }

    fun enqueueSync(context: Context, storeId: String? = null, sessionGeneration: Long? = null) {
        val appContainer = (context.applicationContext as KhataApplication).container
        val activeStoreId = storeId ?: appContainer.sessionStore.storeId ?: return
        val activeGeneration = sessionGeneration ?: appContainer.sessionStore.sessionGeneration
        val workManager = WorkManager.getInstance(context)
        val workTag = "STORE_SYNC_$activeStoreId"
        val data = createInputData(activeStoreId, activeGeneration)

        val sync = OneTimeWorkRequestBuilder<SyncWorker>()
            .setConstraints(constraints())
            .setInputData(data)
            .addTag(workTag)
            .build()

        val pull = OneTimeWorkRequestBuilder<PullSyncWorker>()
            .setConstraints(constraints())
            .setInputData(data)
            .addTag(workTag)
            .build()

        // APPEND_OR_REPLACE adds this pair after any pending chain for the store, or starts a new
        // chain if that one failed or was cancelled; then(pull) runs the pull only after the push
        // succeeds.
        workManager.beginUniqueWork(
            "OfflineSyncV1Immediate_$activeStoreId",
            ExistingWorkPolicy.APPEND_OR_REPLACE,
            sync,
        ).then(pull).enqueue()
    }
}

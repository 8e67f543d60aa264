/*
 * A WorkManager worker whose doWork runs on the IO dispatcher and always reports success, while
 * schedule returns Unit without enqueuing work.
 */
package com.example.app.control

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.example.app.data.remote.SessionStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex

class ControlWorker(context: Context, params: WorkerParameters) : CoroutineWorker(context, params) {
    companion object {
        fun schedule(context: Context, immediate: Boolean = false) = Unit
        private val mutex = Mutex()
    }

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        Result.success()
    }

    /**
     * True only when the token, the store id and the session generation all still equal the given
     * values.
     */
    private fun unchanged(session: SessionStore, token: String, storeId: String, generation: Long) =
        session.token == token && session.storeId == storeId && session.sessionGeneration == generation
}

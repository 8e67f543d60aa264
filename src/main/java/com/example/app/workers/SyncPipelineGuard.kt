/*
 * Single shared mutex; code holding it runs one at a time.
 */
package com.example.app.workers

import kotlinx.coroutines.sync.Mutex

object SyncPipelineGuard {
    val mutex = Mutex()
}

/*
 * Creates the shared session store and API client lazily, and keeps at most one open per-store
 * database as the active one. switchActiveStore sets the database that requireActiveDatabase later
 * returns, but only to callers naming the same store. openWorkerDatabase instead gives a separate
 * helper, and only while the session still matches the given store and generation.
 */
package com.example.app.di

import android.content.Context
import com.example.app.data.local.DatabaseHelper
import com.example.app.data.remote.PosApi
import com.example.app.data.remote.SessionStore

class AppContainer(private val context: Context) {
    val sessionStore: SessionStore by lazy { SessionStore(context) }
    val posApi: PosApi by lazy { PosApi(context, sessionStore) }
    private var activeDb: DatabaseHelper? = null
    var activeStoreId: String? = null
        private set

    fun requireActiveDatabase(expectedStoreId: String): DatabaseHelper {
        // A caller holding an old store ID fails here instead of reading or writing another
        // store's database.
        if (activeStoreId != expectedStoreId) {
            throw IllegalStateException("STORE_CONTEXT_EXPIRED: Expected $expectedStoreId but active is $activeStoreId")
        }
        return activeDb ?: throw IllegalStateException("STORE_CONTEXT_EXPIRED: No active database")
    }

    @Synchronized
    fun openWorkerDatabase(storeId: String, generation: Long): DatabaseHelper {
        // A different store, a changed generation or a missing token means the session moved on,
        // so no file is opened.
        if (sessionStore.storeId != storeId || sessionStore.sessionGeneration != generation || sessionStore.token.isNullOrBlank()) {
            throw IllegalStateException("STORE_CONTEXT_EXPIRED")
        }
        // The ID goes into the file name, so only letters, digits, underscore and hyphen pass;
        // "a/b" is rejected.
        require(storeId.matches(Regex("[A-Za-z0-9_-]+"))) { "INVALID_STORE_ID" }
        // Reading writableDatabase opens or creates the file now, so open errors reach this
        // caller.
        return DatabaseHelper(context, "khatawallah_store_${storeId}.db", storeId).also { it.writableDatabase }
    }

    @Synchronized
    fun switchActiveStore(newStoreId: String) {
        if (activeStoreId == newStoreId && activeDb != null) return

        // The previous store's helper is closed before being replaced, leaving one active handle.
        activeDb?.close()
        activeDb = DatabaseHelper(context, "khatawallah_store_${newStoreId}.db", newStoreId)
        activeStoreId = newStoreId
    }
}

/*
 * Keeps login state, device identity and network mode in one SharedPreferences file, preferring an
 * encrypted file and using a plain private one if encryption setup throws. PosApi writes the token
 * and names after authentication and reads the token for each request. Setting a non-blank token
 * also stamps the offline window that isOfflineAuthValid checks. clearAuthSession ends a session
 * but keeps the device id, network mode and last staff and store ids, while factoryReset wipes
 * everything. Writes use apply, so they reach disk asynchronously but are visible to later reads
 * at once.
 */
package com.example.app.data.remote

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import java.util.UUID
import org.json.JSONObject

class SessionStore(context: Context) {
    /**
     * The encrypted and fallback files do not share values, so whichever one opens here is the
     * only one this instance reads.
     */
    private val prefs: SharedPreferences = try {
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        EncryptedSharedPreferences.create(
            context,
            "native_pos_session_secure",
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    } catch (_: Exception) {
        context.getSharedPreferences("native_pos_session_fallback", Context.MODE_PRIVATE)
    }

    var token: String?
        get() = prefs.getString("token", null)
        set(value) {
            val editor = prefs.edit().putString("token", value)
            // A blank or null token is stored as given, but the timestamps keep their old values.
            if (!value.isNullOrBlank()) {
                val now = System.currentTimeMillis()
                editor.putLong("last_online_auth_at", now)
                // Offline login stays valid for 7 days
                editor.putLong("offline_auth_valid_until", now + 604_800_000L)
            }
            editor.apply()
        }
    
    /**
     * Stored in uppercase, so "auto" and "AUTO" read back the same, and the default is AUTO.
     */
    var networkMode: String
        get() = prefs.getString("network_mode", "AUTO") ?: "AUTO"
        set(value) = prefs.edit().putString("network_mode", value.uppercase()).apply()

    /**
     * Generated on first read and reused afterwards; clearAuthSession keeps it, and only
     * factoryReset makes the next read create a new id.
     */
    val deviceId: String
        get() {
            val existing = prefs.getString("device_id", null)
            if (!existing.isNullOrBlank()) return existing

            val generated = UUID.randomUUID().toString()
            prefs.edit().putString("device_id", generated).apply()
            return generated
        }

    val offlineAuthValidUntil: Long
        get() = prefs.getLong("offline_auth_valid_until", 0L)

    val lastOnlineAuthAt: Long
        get() = prefs.getLong("last_online_auth_at", 0L)

    /**
     * Needs a token and an expiry later than now, and an expiry of 0, meaning never stamped,
     * counts as expired.
     */
    fun isOfflineAuthValid(now: Long = System.currentTimeMillis()): Boolean {
        return token != null && offlineAuthValidUntil > now
    }
    
    var storeName: String
        get() = prefs.getString("store_name", "Khata Wallah") ?: "Khata Wallah"
        set(value) = prefs.edit().putString("store_name", value).apply()

    var staffName: String
        get() = prefs.getString("staff_name", "") ?: ""
        set(value) = prefs.edit().putString("staff_name", value).apply()

    var userJson: String?
        get() = prefs.getString("user_json", null)
        set(value) = prefs.edit().putString("user_json", value).apply()

    var storeJson: String?
        get() = prefs.getString("store_json", null)
        set(value) = prefs.edit().putString("store_json", value).apply()
    
    /**
     * Falls back to store_id inside userJson and writes it back to active_store_id so later reads
     * skip the parse, with blank values treated as missing.
     */
    var storeId: String?
        get() = prefs.getString("active_store_id", null)?.takeIf { it.isNotBlank() }
            ?: userJson?.let {
                runCatching { JSONObject(it).optString("store_id").takeIf(String::isNotBlank) }.getOrNull()
            }?.also { storeId = it }
        set(value) = prefs.edit().putString("active_store_id", value).apply()

    /**
     * Starts at 1 and goes up by one on each clearAuthSession.
     */
    var sessionGeneration: Long
        get() = prefs.getLong("session_generation", 1L)
        set(value) = prefs.edit().putLong("session_generation", value).apply()

    var lastStaffId: String?
        get() = prefs.getString("last_staff_id", null)
        set(value) = prefs.edit().putString("last_staff_id", value).apply()

    var lastStoreId: String?
        get() = prefs.getString("last_store_id", null)
        set(value) = prefs.edit().putString("last_store_id", value).apply()

    /**
     * Saves the outgoing staff id (id, else staff_id) and store id under last_* keys, then removes
     * the session keys in a separate edit.
     */
    fun clearAuthSession() {
        val previousUser = runCatching { JSONObject(userJson ?: "{}") }.getOrNull()
        previousUser?.let {
            val previousStaffId = it.optString("id").ifBlank { it.optString("staff_id") }
            if (previousStaffId.isNotBlank()) lastStaffId = previousStaffId
        }
        // Must run before the removal below because the storeId getter reads active_store_id and
        // user_json.
        storeId?.let { lastStoreId = it }
        prefs.edit()
            .putLong("session_generation", sessionGeneration + 1)
            .remove("token")
            .remove("active_store_id")
            .remove("user_json")
            .remove("store_json")
            .remove("store_name")
            .remove("staff_name")
            .remove("last_online_auth_at")
            .remove("offline_auth_valid_until")
            .apply()
    }

    /**
     * Clears every key, including the device id, network mode and last_* ids.
     */
    fun factoryReset() {
        prefs.edit().clear().apply()
    }
}

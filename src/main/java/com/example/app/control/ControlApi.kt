/*
 * Sends JSON requests to a control server through an OkHttp client that never follows redirects,
 * and signs a request with the device key when an identity is passed. synchronizeClock estimates
 * how far the server clock is from the local clock using one round trip. post adds that offset to
 * its signed timestamps, so it should run before signed posts. Both paths go through execute,
 * which limits the response size, parses the JSON and turns any non-2xx status into a
 * ControlApiException.
 */
package com.example.app.control

import android.util.Base64
import java.security.SecureRandom
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ControlApi(
    private val baseUrl: String,
    private val identityManager: DeviceIdentityManager
) {
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .callTimeout(30, TimeUnit.SECONDS)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()
    /**
     * Server time minus local time in milliseconds; stays 0 until synchronizeClock succeeds.
     */
    private var offsetMs = 0L

    fun synchronizeClock() {
        val started = System.currentTimeMillis()
        val response = execute(Request.Builder().url("$baseUrl/api/device/v1/time").get().build())
        // Half the round trip stands in for one-way latency: start 1000, end 1200 and server 5150
        // give latency 100 and offset 5150 - 1100 = 4050.
        val latency = (System.currentTimeMillis() - started) / 2
        offsetMs = response.getLong("server_time_ms") - (started + latency)
    }

    fun post(
        path: String,
        body: JSONObject,
        token: String? = null,
        identity: DeviceIdentity? = null,
        deviceId: String = "-",
        bindingId: String = "-"
    ): JSONObject {
        val json = body.toString()
        val bytes = json.toByteArray(Charsets.UTF_8)
        // Bodies over 8192 UTF-8 bytes are rejected before any network call.
        if (bytes.size > 8192) throw IllegalArgumentException("CONTROL_BODY_TOO_LARGE")
        val builder = Request.Builder()
            .url("$baseUrl$path")
            .post(bytes.toRequestBody("application/json; charset=utf-8".toMediaType()))
        if (token != null) builder.header("Authorization", "Bearer $token")
        if (identity != null) {
            val timestamp = (System.currentTimeMillis() + offsetMs).toString()
            // 24 random bytes encode to 32 URL-safe Base64 characters with no padding.
            val nonce = ByteArray(24).also(SecureRandom()::nextBytes)
                .let { Base64.encodeToString(it, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING) }
            // The signed string covers the path, the ids, the key id, a hash of the token (or of
            // "device" when there is none), the timestamp, the nonce and the exact body bytes,
            // matching the headers sent below.
            val canonical = DeviceProtocol.canonical(
                path, identity.installationId, deviceId, bindingId, identity.keyId,
                DeviceProtocol.hash(token ?: "device"), timestamp, nonce, bytes
            )
            builder.header("X-KW-Installation-Id", identity.installationId)
                .header("X-KW-Device-Id", deviceId)
                .header("X-KW-Binding-Id", bindingId)
                .header("X-KW-Key-Id", identity.keyId)
                .header("X-KW-Timestamp", timestamp)
                .header("X-KW-Nonce", nonce)
                .header("X-KW-Signature", Base64.encodeToString(identityManager.sign(canonical), Base64.NO_WRAP))
        }
        return execute(builder.build())
    }

    private fun execute(request: Request) = client.newCall(request).execute().use { response ->
        val source = response.body?.source() ?: throw ControlApiException(response.code, "EMPTY_RESPONSE")
        // Buffer one byte past the limit so oversized responses can be detected
        source.request(32_769)
        // More than 32768 buffered bytes means the body went past the limit.
        if (source.buffer.size > 32_768) throw ControlApiException(response.code, "RESPONSE_TOO_LARGE")
        val payload = runCatching { JSONObject(source.readUtf8()) }.getOrElse {
            throw ControlApiException(response.code, "INVALID_RESPONSE")
        }
        if (response.isSuccessful) payload
        else throw ControlApiException(response.code, payload.optString("error", "CONTROL_HTTP_ERROR").take(80))
    }
}

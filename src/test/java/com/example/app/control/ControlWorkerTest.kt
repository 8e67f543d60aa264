/*
 * Drives ControlWorker end to end against a MockWebServer that answers the device control API.
 * Each test signs in through BridgeHarness, schedules the immediate unique work, forces its
 * constraints met, and polls until the work finishes or is enqueued again. The dispatcher appends
 * every request to seen in arrival order. Tests then assert the exact sequence of time, register
 * and heartbeat calls, the request headers, and the last_result row. Two volatile fields let a
 * test change the register answer or run a hook while that request is being served.
 */
package com.example.app.control

import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.app.BridgeHarness
import com.example.app.host.AndroidKeyStoreStandIn
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadows.ShadowLooper

/** Device registration and signed heartbeats, from sign-in through WorkManager. */
class ControlWorkerTest : BridgeHarness() {
    private val server = MockWebServer()
    /**
     * Copy-on-write list, because the dispatcher appends on MockWebServer's thread while the test
     * thread reads and clears it.
     */
    private val seen = CopyOnWriteArrayList<RecordedRequest>()
    /**
     * Counts register calls so each registration gets distinct ids: the first gets dev-1/bind-1,
     * the second dev-2/bind-2.
     */
    private var registrations = 0
    /**
     * Written by the test thread and read on the server thread. Any value other than 200 gets the
     * REGISTRATION_CLOSED body.
     */
    @Volatile private var registerStatus = 200
    /**
     * Runs on the server thread before the register answer is built, so a test can change app
     * state mid-request.
     */
    @Volatile private var onRegister: () -> Unit = {}

    @Before
    fun controlServer() {
        // Installs the in-memory AndroidKeyStore provider so device keys can be generated for the
        // signed requests under Robolectric.
        AndroidKeyStoreStandIn.install()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                seen += request
                return when (request.path) {
                    "/api/device/v1/time" -> MockResponse().setBody("""{"server_time_ms":${System.currentTimeMillis()}}""")
                    "/api/device/v1/register" -> {
                        onRegister()
                        registrations++
                        if (registerStatus != 200) MockResponse().setResponseCode(registerStatus).setBody("""{"error":"REGISTRATION_CLOSED"}""")
                        else MockResponse().setBody("""{"device_id":"dev-$registrations","binding_id":"bind-$registrations"}""")
                    }
                    "/api/device/v1/heartbeat" -> MockResponse().setBody("""{"status":"OK"}""")
                    else -> MockResponse().setResponseCode(404).setBody("{}")
                }
            }
        }
        server.start()
        System.setProperty("khata.controlBaseUrl", server.url("").toString().trimEnd('/'))
    }

    @After
    fun stopServer() {
        System.clearProperty("khata.controlBaseUrl")
        server.shutdown()
    }

    /** Runs the control work that sign-in (or schedule) enqueued, as WorkManager would once online. */
    private fun runControlWork(): WorkInfo.State {
        val workManager = WorkManager.getInstance(app)
        ControlWorker.schedule(app, immediate = true)
        // last() picks the newest WorkInfo under the unique name, which is the work just enqueued.
        val info = workManager.getWorkInfosForUniqueWork("DeviceControlNow").get().last()
        // The test driver holds constraints unmet until told otherwise, so without this the work
        // would never run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
        repeat(300) {
            val state = workManager.getWorkInfoById(info.id).get()!!.state
            // ENQUEUED on the first poll is only the initial state. After that, ENQUEUED means the
            // work ran and asked for a retry. For example, a 503 register ends here as ENQUEUED,
            // while a 403 ends as FAILED.
            if (state.isFinished || state == WorkInfo.State.ENQUEUED && it > 0) return state
            // Up to 300 polls of 10 ms, about 3 s in all. Idling the main looper lets callbacks
            // posted there run.
            Thread.sleep(10); ShadowLooper.idleMainLooper()
        }
        error("control work did not finish")
    }

    /**
     * Reads the single heartbeat_state row with id 1, or null if no row has been written.
     */
    private fun lastResult(): String? = ControlDatabase(app).use { db ->
        db.readableDatabase.rawQuery("SELECT last_result FROM heartbeat_state WHERE id=1", null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    private fun paths() = seen.map { it.path }

    @Test
    fun signedInDeviceRegistersOnceAndSendsSignedHeartbeats() {
        signIn()
        assertEquals(WorkInfo.State.SUCCEEDED, runControlWork())
        assertEquals(listOf("/api/device/v1/time", "/api/device/v1/register", "/api/device/v1/heartbeat"), paths())
        // seen[1] is the register request and seen[2] the heartbeat, matching the order asserted
        // above.
        val register = seen[1]
        assertEquals("Bearer tok-u1", register.getHeader("Authorization"))
        assertNotNull(register.getHeader("X-KW-Signature"))
        assertEquals("s1", JSONObject(register.body.readUtf8()).getString("store_id"))
        assertEquals("dev-1", seen[2].getHeader("X-KW-Device-Id"))
        assertEquals("bind-1", seen[2].getHeader("X-KW-Binding-Id"))
        assertEquals("OK", lastResult())

        // The second run keeps the stored device and binding, so no register call is made.
        seen.clear()
        runControlWork()
        assertEquals(listOf("/api/device/v1/time", "/api/device/v1/heartbeat"), paths())

        // Another store is another registration.
        bridge.clearSession()
        signIn(store = "s2")
        seen.clear()
        runControlWork()
        assertEquals(listOf("/api/device/v1/time", "/api/device/v1/register", "/api/device/v1/heartbeat"), paths())
        assertEquals("dev-2", seen[2].getHeader("X-KW-Device-Id"))
    }

    @Test
    fun nothingIsSentWithoutASessionOrOffline() {
        // With no session the work still succeeds, but it sends nothing.
        assertEquals(WorkInfo.State.SUCCEEDED, runControlWork())
        signIn()
        // OFFLINE mode also stops all traffic, so seen stays empty across both runs.
        bridge.setNetworkMode("OFFLINE")
        runControlWork()
        assertTrue(seen.isEmpty())
    }

    @Test
    fun registrationAnsweredAfterTheSessionChangedIsNotKept() {
        signIn()
        // Bumping sessionGeneration while register is in flight makes the worker drop that answer
        // and skip the heartbeat. The next run therefore registers again.
        onRegister = { app.container.sessionStore.sessionGeneration += 1 }
        runControlWork()
        assertEquals(listOf("/api/device/v1/time", "/api/device/v1/register"), paths())
        onRegister = {}
        seen.clear()
        runControlWork()
        assertEquals("/api/device/v1/register", paths()[1])
    }

    @Test
    fun errorStatusIsRecordedAndRetriedOnlyWhenTheServerMayAnswerLater() {
        signIn()
        registerStatus = 503
        // A 503 leaves the work enqueued for retry and stores the body's error code in
        // last_result.
        assertEquals(WorkInfo.State.ENQUEUED, runControlWork())
        assertEquals("REGISTRATION_CLOSED", lastResult())
        registerStatus = 403
        // A 403 fails the work outright. Across both runs no heartbeat is ever sent.
        assertEquals(WorkInfo.State.FAILED, runControlWork())
        assertTrue(seen.none { it.path == "/api/device/v1/heartbeat" })
    }
}

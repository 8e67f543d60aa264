/*
 * Tests the store's push, pull and reconciliation workers against a MockWebServer that plays the
 * sync server. setUp points both sync URLs at that server, signs in as an ADMIN of STORE and seeds
 * product p1 at price 60 with stock 50; the tests then write sales through the bridge and run a
 * worker. A worker runs either directly through work, which skips WorkManager scheduling, or
 * through the unique push-then-pull chain in runSyncChain. scriptedServer reads pullAnswer and
 * statusAnswer each time a request arrives, so a test may change them after installing it. The
 * tests then check sale_outbox, cached_products, the audit log and the requests the server
 * recorded.
 */
package com.example.app.workers

import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import com.example.app.BridgeHarness
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** The push, pull and reconciliation jobs against a scripted sync server. */
class SyncWorkersTest : BridgeHarness() {
    private val server = MockWebServer()
    /**
     * Raised by each ack, so successive committed pushes get change_sequence 1, 2, 3 within one
     * test.
     */
    private var sequence = 0L
    /**
     * The default pull page is empty, so a chain's pull changes nothing unless a test replaces it.
     */
    private var pullAnswer = """{"changes":[],"next_cursor":0,"has_more":false}"""
    /**
     * With no operations listed, reconciliation finds every pushed operation missing; see the
     * SERVER_MISSING test.
     */
    private var statusAnswer = """{"operations":[]}"""

    @Before fun setUp() {
        // The server must be started before url can be asked for its address.
        server.start()
        // server.url("/") ends in a slash, which is trimmed off the base.
        val base = server.url("/").toString().trimEnd('/')
        System.setProperty("khata.syncUrl", base)
        // The push, pull and status calls all reach this one server; scriptedServer tells them
        // apart by path.
        System.setProperty("khata.reconcileUrl", base)
        // The token tok-1 comes back as the Bearer header checked in the first test, and store_id
        // must equal STORE so that workers for STORE act.
        val signedIn = bridge.saveSessionChecked("tok-1", """{"id":"u1","role":"ADMIN","store_id":"$STORE"}""", """{"id":"$STORE","store_code":"S1"}""")
        assertEquals("""{"success":true}""", signedIn)
        // The stock figures the tests expect (48, 50 - 1 - 2 - 3) start from this stock of 50.
        assertTrue(bridge.importProductsSnapshot("""[{"id":"p1","name":"Rice","price":60,"stock":50}]"""))
    }

    @After fun tearDown() {
        server.shutdown()
        System.clearProperty("khata.syncUrl")
        System.clearProperty("khata.reconcileUrl")
    }

    /**
     * The total is 60 times the quantity, matching p1's price of 60.
     */
    private fun sale(id: String, quantity: Int = 1) = assertTrue(bridge.createSale(
        """{"id":"$id","total_amount":${60 * quantity},"items":[{"product_id":"p1","product_name":"Rice","quantity":$quantity,"price":60}]}"""
    ).contains("\"success\":true"))

    /** The answer a sync server gives a committed push: the item's own ids and hash. */
    private fun ack(envelope: JSONObject, operationId: String = envelope.getString("operation_id")) = MockResponse().setBody(
        JSONObject().put("operation_id", operationId).put("idempotency_key", envelope.getString("idempotency_key"))
            .put("payload_hash", envelope.getString("payload_hash")).put("status", "COMMITTED")
            .put("server_entity_id", envelope.getString("entity_id")).put("change_sequence", ++sequence).toString()
    )

    private fun scriptedServer() {
        // A test that installs its own dispatcher replaces this one.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The body is cloned because reading a buffer consumes it; the first test reads
                // the same recorded body again through takeRequest.
                request.path!!.startsWith("/api/pos/sync/push") -> ack(JSONObject(request.body.clone().readUtf8()))
                // pullAnswer is read here on each request, so a value set after scriptedServer
                // still counts.
                request.path!!.startsWith("/api/pos/sync/pull") -> MockResponse().setBody(pullAnswer)
                else -> MockResponse().setBody(statusAnswer)
            }
        }
    }

    /**
     * The quantity decides how much p1's stock drops when the pull applies this change; for
     * example, quantity 2 takes 50 to 48.
     */
    private fun remoteSale(seq: Int, id: String, quantity: Int) = JSONObject().put("sequence_id", seq)
        .put("operation_id", "SALE_CREATED:$id").put("operation_type", "SALE_CREATED")
        .put("payload", JSONObject("""{"id":"$id","total_amount":${60 * quantity},"items":[{"product_id":"p1","product_name":"Rice","quantity":$quantity,"price":60}]}"""))

    /**
     * next_cursor is what the watermark becomes, and has_more true makes the worker ask for the
     * next page from that cursor.
     */
    private fun page(cursor: Int, more: Boolean, vararg changes: JSONObject) =
        MockResponse().setBody(JSONObject().put("changes", JSONArray(changes.toList())).put("next_cursor", cursor).put("has_more", more).toString())

    /**
     * Builds the worker and calls doWork at once, outside WorkManager, so no constraint or delay
     * applies; the defaults give the active store and the current session generation, and tests
     * pass other values to check that stale work does nothing.
     */
    private inline fun <reified W : CoroutineWorker> work(store: String = STORE, generation: Long = app.container.sessionStore.sessionGeneration): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder.from(app, W::class.java).setInputData(workDataOf("store_id" to store, "session_generation" to generation)).build().doWork() }

    /** Runs the store's one-time push-then-pull chains as WorkManager would once a network is up. */
    private fun runSyncChain() {
        val workManager = WorkManager.getInstance(app)
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!
        repeat(500) {
            // The chain is looked up by its unique work name, which is built from the store id.
            val chain = workManager.getWorkInfosForUniqueWork("OfflineSyncV1Immediate_$STORE").get()
            // all is true on an empty list, so this also returns at once when no chain was
            // enqueued.
            if (chain.all { it.state.isFinished }) return
            // Marking the constraints met stands in for a network coming up; a step enqueued after
            // the push is freed on a later round.
            chain.filter { it.state == WorkInfo.State.ENQUEUED }.forEach { driver.setAllConstraintsMet(it.id) }
            ShadowLooper.idleMainLooper()
            // With 500 rounds of 20 ms the chain gets roughly ten seconds before the error below.
            Thread.sleep(20)
        }
        error("the sync chain did not finish")
    }

    private fun db() = app.container.requireActiveDatabase(STORE).writableDatabase

    /**
     * Maps each outbox row's operation_id to the given column; the column name goes straight into
     * the SQL.
     */
    private fun outbox(column: String): Map<String, String?> = db().rawQuery("SELECT operation_id, $column FROM sale_outbox", null)
        .use { c -> buildMap { while (c.moveToNext()) put(c.getString(0), c.getString(1)) } }

    private fun stock(): Double = db().rawQuery("SELECT stock FROM cached_products WHERE id='p1'", null).use { it.moveToFirst(); it.getDouble(0) }

    /**
     * Returns the event types of that operation's audit log, in the order the bridge lists them.
     */
    private fun events(operationId: String): List<String> = JSONObject(bridge.getSyncAuditLog(operationId)).getJSONArray("audit_log")
        .let { log -> (0 until log.length()).map { log.getJSONObject(it).getString("event_type") } }

    @Test fun syncOutboxNowPushesEveryRowAndAcknowledgesTheEchoedAnswers() {
        scriptedServer()
        sale("s1"); sale("s2")
        // A payment adds a third outbox row beside the two sales, which is why the count below is
        // 3.
        assertTrue(bridge.createPayment("""{"id":"pay1","sale_id":"s1","amount":10,"payment_method":"UPI"}""").contains("\"success\":true"))
        bridge.syncOutboxNow()
        runSyncChain()

        assertEquals(setOf("ACKNOWLEDGED"), outbox("sync_status").values.toSet())
        assertEquals(3, outbox("sync_status").size)
        assertEquals(0, bridge.getPendingOutboxCount())
        // takeRequest blocks until a request arrives; this takes the first one sent to a push
        // path.
        val push = generateSequence { server.takeRequest() }.first { it.path!!.endsWith("/push") }
        assertEquals("Bearer tok-1", push.getHeader("Authorization"))
        val envelope = JSONObject(push.body.readUtf8())
        // The first push carries s1, the sale written first.
        assertEquals("SALE_CREATED:s1", envelope.getString("operation_id"))
        assertEquals(app.container.sessionStore.deviceId, envelope.getString("device_id"))
        assertEquals("s1", envelope.getJSONObject("payload").getString("id"))
    }

    @Test fun aPullAfterThePushAppliesAnotherDevicesSaleAndCreditAndMovesTheWatermark() {
        scriptedServer()
        assertTrue(bridge.createCustomer("""{"id":"k1","full_name":"Asha","phone_number":"9000000001"}""").contains("\"success\":true"))
        // The credit's balance_after of 165 is what the customer's total_due_amount is expected to
        // become, not its amount of 75.
        val credit = JSONObject().put("sequence_id", 7).put("operation_id", "UDHAR_CREATED:u-9").put("operation_type", "UDHAR_CREATED")
            .put("payload", JSONObject("""{"id":"u-9","customer_id":"k1","type":"CREDIT_GIVEN","amount":75,"balance_after":165}"""))
        // Sequence ids 6 and 7 and next_cursor 7 make 7 the expected watermark.
        pullAnswer = JSONObject().put("changes", JSONArray().put(remoteSale(6, "remote-1", 2)).put(credit)).put("next_cursor", 7).put("has_more", false).toString()
        bridge.syncOutboxNow()
        runSyncChain()

        assertTrue(bridge.getLocalInvoicesDto().contains("\"id\":\"remote-1\""))
        assertEquals(48.0, stock(), 0.0)
        assertEquals(165.0, db().rawQuery("SELECT total_due_amount FROM udhar_customers WHERE id='k1'", null).use { it.moveToFirst(); it.getDouble(0) }, 0.0)
        assertEquals(7L, bridge.getUdharSyncWatermark())
        // The native side told the page through JavaScript that the sync had completed.
        assertTrue(shadowOf(activity.webView).lastEvaluatedJavascript.contains("SyncCompleted"))
    }

    @Test fun reconciliationRecordsAMissingOperationAsAConflictThatResolveConflictCloses() {
        scriptedServer()
        sale("s1")
        // This push is acknowledged; reconciliation then gets the empty statusAnswer, so s1 is
        // missing on the server.
        assertEquals(ListenableWorker.Result.success(), work<SyncWorker>())
        assertEquals(ListenableWorker.Result.success(), work<ReconciliationWorker>())

        val conflicts = JSONObject(bridge.getUnresolvedConflicts()).getJSONArray("conflicts")
        assertEquals(1, conflicts.length())
        assertEquals("SERVER_MISSING", conflicts.getJSONObject(0).getString("conflict_type"))
        assertEquals("SALE_CREATED:s1", conflicts.getJSONObject(0).getString("operation_id"))
        assertTrue(conflicts.getJSONObject(0).getLong("created_at") > 0)
        assertEquals("""{"success":true}""", bridge.resolveConflict(conflicts.getJSONObject(0).getLong("id"), "KEEP_LOCAL"))
        assertEquals(0, JSONObject(bridge.getUnresolvedConflicts()).getJSONArray("conflicts").length())
        // The first recorded request is the push, and the second is the status query whose body is
        // read next.
        server.takeRequest()
        val status = JSONObject(server.takeRequest().body.readUtf8())
        assertEquals("SALE_CREATED:s1", status.getJSONArray("operation_ids").getString(0))
    }

    @Test fun eachPushAnswerLeadsTheRowToItsOwnState() {
        listOf("a", "b", "c", "d", "e", "f", "g").forEach { sale(it) }
        server.dispatcher = object : Dispatcher() {
            // The answers are taken in order, one per push, so the sale written first gets the
            // first answer, down to g, which gets the 404.
            val answers = ArrayDeque(listOf<(JSONObject) -> MockResponse>(
                { ack(it, operationId = "SALE_CREATED:other") },
                { MockResponse().setResponseCode(409).setBody("""{"error":"PROCESSING","message":"still running"}""") },
                { MockResponse().setResponseCode(409).setBody("""{"error":"IDEMPOTENCY_KEY_REUSED","message":"other payload"}""") },
                { MockResponse().setResponseCode(400).setBody("""{"error":"INVALID_ENVELOPE","message":"bad"}""") },
                { MockResponse().setResponseCode(401).setBody("""{"message":"sign in"}""") },
                { MockResponse().setResponseCode(503).setBody("down") },
                { MockResponse().setResponseCode(404).setBody("{}") },
            ))
            override fun dispatch(request: RecordedRequest) = answers.removeFirst()(JSONObject(request.body.readUtf8()))
        }
        // retry, because some rows still wait for another attempt.
        assertEquals(ListenableWorker.Result.retry(), work<SyncWorker>())

        val states = outbox("sync_status")
        val errors = outbox("last_error")
        // A wrong echoed operation_id, PROCESSING, 401 and 503 leave a row for retry;
        // IDEMPOTENCY_KEY_REUSED becomes a conflict, INVALID_ENVELOPE a dead letter and 404 a
        // rejection.
        assertEquals(listOf("RETRY_PENDING", "RETRY_PENDING", "CONFLICT", "DEAD_LETTER", "RETRY_PENDING", "RETRY_PENDING", "REJECTED"),
            listOf("a", "b", "c", "d", "e", "f", "g").map { states["SALE_CREATED:$it"] })
        assertTrue(errors["SALE_CREATED:a"]!!.startsWith("ACK_VALIDATION_FAILED:"))
        assertEquals("PROCESSING:still running", errors["SALE_CREATED:b"])
        assertEquals("IDEMPOTENCY_KEY_REUSED:other payload", errors["SALE_CREATED:c"])
        assertEquals("HTTP_401:sign in", errors["SALE_CREATED:e"])
        assertEquals("HTTP_503:down", errors["SALE_CREATED:f"])
        // The 404 body has no message, so the error text falls back to "HTTP 404".
        assertEquals("HTTP_404:HTTP 404", errors["SALE_CREATED:g"])
    }

    @Test fun retriesWaitFifteenSecondsDoublingPerAttemptUpToFifteenMinutes() {
        sale("s1")
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(503)
        }
        // 15 s doubles per attempt: 15 s times 2^0, times 2^2 = 60 s, and times 2^8 = 3840 s,
        // which is capped at 900 s.
        for ((attemptsBefore, delay) in listOf(0 to 15_000L, 2 to 60_000L, 8 to 900_000L)) {
            // Clearing next_retry_at makes the row due again, so each round actually pushes.
            db().execSQL("UPDATE sale_outbox SET attempts = ?, next_retry_at = NULL", arrayOf(attemptsBefore))
            assertEquals(ListenableWorker.Result.retry(), work<SyncWorker>())
            val waited = db().rawQuery("SELECT next_retry_at - last_attempt_at FROM sale_outbox", null).use { it.moveToFirst(); it.getLong(0) }
            // The 2 s margin leaves room for time passing while the worker runs.
            assertTrue("attempt ${attemptsBefore + 1} waits $waited", waited in delay..delay + 2_000)
        }
    }

    @Test fun anExpiredLeaseIsTakenAgainWhileALiveOneIsLeftAlone() {
        scriptedServer()
        sale("s1"); sale("s2")
        val now = System.currentTimeMillis()
        // This lease ended a millisecond ago, so the worker may take the row again.
        db().execSQL("UPDATE sale_outbox SET sync_status='SYNCING', locked_by='dead', lease_expires_at=? WHERE operation_id='SALE_CREATED:s1'", arrayOf(now - 1))
        // This lease still has a minute left, so the row must stay with its holder.
        db().execSQL("UPDATE sale_outbox SET sync_status='SYNCING', locked_by='alive', lease_expires_at=? WHERE operation_id='SALE_CREATED:s2'", arrayOf(now + 60_000))
        assertEquals(ListenableWorker.Result.success(), work<SyncWorker>())

        assertEquals(mapOf("SALE_CREATED:s1" to "ACKNOWLEDGED", "SALE_CREATED:s2" to "SYNCING"), outbox("sync_status"))
        // Only the reclaimed row was sent.
        assertEquals(1, server.requestCount)
    }

    @Test fun workForAnotherStoreOrAnOlderSessionAndOfflineWorkSendNothing() {
        scriptedServer()
        sale("s1")
        // This single push is the only request the test allows.
        assertEquals(ListenableWorker.Result.success(), work<SyncWorker>())
        sale("s2")
        val generation = app.container.sessionStore.sessionGeneration
        // Work for another store and work from an older session generation must each end in
        // success without sending anything.
        for ((store, gen) in listOf("other" to generation, STORE to generation - 1)) {
            assertEquals(ListenableWorker.Result.success(), work<SyncWorker>(store, gen))
            assertEquals(ListenableWorker.Result.success(), work<PullSyncWorker>(store, gen))
            assertEquals(ListenableWorker.Result.success(), work<ReconciliationWorker>(store, gen))
        }
        // In OFFLINE mode all three workers also succeed without a request.
        bridge.setNetworkMode("OFFLINE")
        assertEquals(ListenableWorker.Result.success(), work<SyncWorker>())
        assertEquals(ListenableWorker.Result.success(), work<PullSyncWorker>())
        assertEquals(ListenableWorker.Result.success(), work<ReconciliationWorker>())

        assertEquals(1, server.requestCount)
        // s2, written after the first push, was never picked up.
        assertEquals("LOCAL_PENDING", outbox("sync_status")["SALE_CREATED:s2"])
    }

    @Test fun pullPagesFromTheWatermarkSkipsThisDevicesOwnOperationsAndKeepsTheCursorOnFailure() {
        // The local sale takes stock to 49, and the pull must not apply s1 again when it comes
        // back from the server.
        sale("s1", quantity = 1)
        server.enqueue(page(2, true, remoteSale(1, "s1", 1), remoteSale(2, "r1", 2)))
        server.enqueue(page(3, false, remoteSale(3, "r2", 3)))
        // The 500 is answered to the second pull run below, not the first.
        server.enqueue(MockResponse().setResponseCode(500))
        assertEquals(ListenableWorker.Result.success(), work<PullSyncWorker>())

        assertEquals(3L, bridge.getUdharSyncWatermark())
        // The stock drops 1 for the local sale, 2 for r1 and 3 for r2; s1 from the page is
        // skipped.
        assertEquals(50.0 - 1 - 2 - 3, stock(), 0.0)
        assertTrue(server.takeRequest().path!!.contains("after=0&limit=500"))
        // The second page is asked for from the first page's next_cursor, 2.
        assertTrue(server.takeRequest().path!!.contains("after=2&limit=500"))
        assertEquals(listOf("LOCAL_COMMITTED"), events("SALE_CREATED:s1"))
        assertEquals(listOf("REMOTE_APPLIED"), events("SALE_CREATED:r1"))

        assertEquals(ListenableWorker.Result.retry(), work<PullSyncWorker>())
        // The failed run asked from watermark 3 and, failing, left it at 3.
        assertTrue(server.takeRequest().path!!.contains("after=3&"))
        assertEquals(3L, bridge.getUdharSyncWatermark())
    }

    @Test fun reconciliationTellsMatchingDifferingAndUncommittedOperationsApart() {
        scriptedServer()
        sale("s1"); sale("s2"); sale("s3")
        assertEquals(ListenableWorker.Result.success(), work<SyncWorker>())
        val hashes = outbox("payload_hash")
        // s1 matches its pushed hash, s2's hash differs and s3 is not committed on the server.
        statusAnswer = JSONObject().put("operations", JSONArray()
            .put(JSONObject().put("operation_id", "SALE_CREATED:s1").put("status", "COMMITTED").put("payload_hash", hashes["SALE_CREATED:s1"]))
            .put(JSONObject().put("operation_id", "SALE_CREATED:s2").put("status", "COMMITTED").put("payload_hash", "changed"))
            .put(JSONObject().put("operation_id", "SALE_CREATED:s3").put("status", "PENDING").put("payload_hash", hashes["SALE_CREATED:s3"]))
        ).toString()
        assertEquals(ListenableWorker.Result.success(), work<ReconciliationWorker>())

        assertTrue(events("SALE_CREATED:s1").contains("RECONCILED"))
        assertTrue(events("SALE_CREATED:s2").contains("HASH_MISMATCH"))
        assertTrue(events("SALE_CREATED:s3").contains("SERVER_NOT_COMMITTED"))
        val conflicts = JSONObject(bridge.getUnresolvedConflicts()).getJSONArray("conflicts")
        // Only the hash mismatch is recorded as a conflict; SERVER_NOT_COMMITTED appears in the
        // audit log alone.
        assertEquals(1, conflicts.length())
        assertEquals("HASH_MISMATCH", conflicts.getJSONObject(0).getString("conflict_type"))
        assertEquals("SALE_CREATED:s2", conflicts.getJSONObject(0).getString("operation_id"))
    }

    private companion object {
        /**
         * The store used for sign-in, for the databases and for the worker input.
         */
        const val STORE = "store-1"
    }
}

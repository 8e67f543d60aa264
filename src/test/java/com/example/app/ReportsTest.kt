/*
 * Exercises the bridge's reporting calls on a store that holds one cash sale of 80 made in setup:
 * sync diagnostics, emergency export, dashboard, settlement and the cash register session. Setup
 * signs in, imports products and records sale-1, which leaves one pending outbox entry that the
 * diagnostics and export tests read. Dates are today's local date, passed as both ends of a range.
 */
package com.example.app

import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** Sync diagnostics, emergency export, dashboard and settlement, the till. */
class ReportsTest : BridgeHarness() {
    /**
     * Today's ISO date in the JVM's default time zone.
     */
    private val today = java.time.LocalDate.now().toString()

    @Before
    fun signedInWithASale() {
        signIn()
        importProducts()
        bridge.createSale("""{"id":"sale-1","total_amount":80,"items":[{"product_id":"p1","product_name":"Rice","quantity":1,"price":60},{"product_id":"p2","product_name":"Salt","quantity":1,"price":20}],"payments":[{"payment_method":"CASH","amount":80}]}""")
    }

    @Test
    fun diagnosticsDescribeTheOutbox() {
        // The setup sale is the only unsent operation, so health reports pending sync.
        val status = json(bridge.getEnhancedSyncStatus())
        assertEquals(1, status.getJSONObject("outbox").getInt("pending"))
        assertEquals("SYNC_PENDING", status.getString("overall_health"))
        // Audit entries are looked up by operation id, the operation type and the sale id joined
        // by a colon.
        assertEquals("LOCAL_COMMITTED", json(bridge.getSyncAuditLog("SALE_CREATED:sale-1")).getJSONArray("audit_log").getJSONObject(0).getString("event_type"))
        assertEquals("[]", bridge.getRecentSyncErrors())
        assertEquals("HEALTHY", json(bridge.performIntegrityCheck("FULL")).getString("status"))
        assertEquals("ANDROID_KEYSTORE_DEVICE_BOUND", json(bridge.getDeviceHealth()).getJSONObject("backup_security").getString("mode"))
        // Two rows in cached_products after the setup import.
        assertEquals(2, json(bridge.runDbDiagnostics()).getJSONObject("table_counts").getInt("cached_products"))
    }

    @Test
    fun fullIntegrityCheckStaysHealthyAfterAProductIsRenamed() {
        // Renames and reprices p1 while keeping its stock, and the full check must still find
        // nothing wrong.
        bridge.mergeProductSnapshotPreserveStock("""{"id":"p1","name":"Basmati","price":65}""")
        bridge.runFullIntegrityCheck("onCheck")
        val page = shadowOf(activity.webView)
        // The check reports later by calling the named page function, so this polls up to 100
        // times at 20 ms, about two seconds, for the script.
        repeat(100) { if (page.lastEvaluatedJavascript == null) { Thread.sleep(20); ShadowLooper.idleMainLooper() } }
        assertEquals("if(window.onCheck) window.onCheck(\"HEALTHY\");", page.lastEvaluatedJavascript)
    }

    @Test
    fun emergencyExportKeepsThePendingSales() {
        // The PENDING_SALES export copies the outbox; its data is a JSON array inside a string,
        // and the first entry is the setup sale's operation.
        val created = json(bridge.createEmergencyExport("PENDING_SALES"))
        assertTrue(created.getBoolean("success"))
        val export = json(bridge.getEmergencyExport(created.getLong("export_id")))
        assertEquals("SALE_CREATED:sale-1", JSONArray(export.getString("data")).getJSONObject(0).getString("operation_id"))
        assertEquals(1, json(bridge.listEmergencyExports()).getJSONArray("exports").length())
        // An unknown scope is refused, and a missing export id returns an error.
        assertFalse(json(bridge.createEmergencyExport("EVERYTHING")).getBoolean("success"))
        assertEquals("Export not found", json(bridge.getEmergencyExport(99)).getString("error"))
    }

    @Test
    fun dashboardAndSettlementCountTheDay() {
        // Returns the 20 salt line with a cash refund of 20.
        bridge.createReturn("""{"id":"r1","sale_id":"sale-1","items":[{"product_id":"p2","quantity":1}],"financial_action":{"type":"REFUND","amount":20,"method":"CASH"}}""")
        val stats = json(bridge.getDeviceDashboardStats(today, today)).getJSONObject("stats")
        // Daily sales are net of the refund, 80 − 20 = 60, and the sale still counts as one order.
        assertEquals(60.0, stats.getDouble("dailySales"), 0.0)
        assertEquals(1, stats.getInt("dailyOrders"))
        assertEquals(0, json(bridge.getActionCenterAlerts()).getInt("lowStock"))

        // The register opens with 1000 in the drawer.
        assertTrue(bridge.openRegisterSession("s1", "dev1", "reg1", today, "1000.00", "u1"))
        val summary = json(bridge.getDeviceSettlementReport(today)).getJSONObject("summary")
        assertEquals(80.0, summary.getDouble("cashSales"), 0.0)
        assertEquals(20.0, summary.getDouble("cashRefunds"), 0.0)
        // Net cash in the drawer is opening + cash sales − cash refunds: 1000 + 80 − 20 = 1060.
        assertEquals(1060.0, summary.getDouble("netCashInDrawer"), 0.0)
    }

    @Test
    fun tillOpensOncePerRegisterAndClosesWithCountedCash() {
        assertTrue(bridge.openRegisterSession("s1", "dev1", "reg1", today, "1000.00", "u1"))
        // Opening the same register again while its session is open is refused.
        assertFalse(bridge.openRegisterSession("s1", "dev1", "reg1", today, "500.00", "u1"))
        val sessionId = json(bridge.getDeviceSettlementReport(today)).getJSONObject("register").getString("session_id")
        // A cash-in of 200 makes the expected drawer 1000 + 200 = 1200.
        assertTrue(bridge.addCashMovement(sessionId, "CASH_IN", "IN", "200", "change", "u1"))
        // Both of these movements are refused, so the expected drawer stays at 1200.
        assertFalse(bridge.addCashMovement(sessionId, "CORRECTION", "OUT", "10", "", "u1"))
        assertFalse(bridge.addCashMovement(sessionId, "CASH_OUT", "OUT", "0", "x", "u1"))

        // A session can be marked for reclosure only after it has been closed.
        assertFalse(bridge.markSessionNeedsReclosure(sessionId))
        // A count of 1190 is accepted although it is 10 short, and a second close of a closed
        // session is refused.
        assertTrue(bridge.closeRegisterSession(sessionId, "1190.00", "u1"))
        assertFalse(bridge.closeRegisterSession(sessionId, "1190.00", "u1"))
        // Marking the session allows one more close, this time with the full 1200.
        assertTrue(bridge.markSessionNeedsReclosure(sessionId))
        assertTrue(bridge.closeRegisterSession(sessionId, "1200.00", "u1"))
        // Once closed, the register opens a new session.
        assertTrue(bridge.openRegisterSession("s1", "dev1", "reg1", today, "1200.00", "u1"))
    }

    @Test
    fun retiredEntryPointsAnswerAsDesigned() {
        // These entry points only report that they are switched off.
        bridge.initiatePhonePe("10", "plan")
        assertEquals("UPI payments are currently disabled for security reasons.", ShadowToast.getTextOfLatestToast())
        assertEquals("LEGACY_SYNC_DISABLED", json(bridge.enqueueSyncOperation("{}")).getString("error"))
        assertEquals("LEGACY_CACHE_DISABLED", json(bridge.cacheLocalTransaction("{}")).getString("error"))
        assertFalse(bridge.processUdharSyncPayload("{}"))
    }
}

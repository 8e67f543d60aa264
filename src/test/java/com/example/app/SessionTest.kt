/*
 * Checks how the bridge keeps the signed-in session: which store and staff it belongs to, what
 * role and granted actions allow, how long offline writes stay allowed, and which store database
 * it opens. Sign-in goes through the harness signIn, which returns the reply JSON. A store switch
 * is allowed only while the previous store has no unsent rows. The last tests open store databases
 * directly, to show a legacy file being moved in and another store's file being refused.
 */
package com.example.app

import android.database.sqlite.SQLiteDatabase
import com.example.app.data.local.DatabaseHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Sign-in and store switching, staff permissions, network mode. */
class SessionTest : BridgeHarness() {

    @Test
    fun signInSwitchStoreAndSignOut() {
        assertTrue(signIn().getBoolean("success"))
        val session = json(bridge.getSessionFull())
        // The session holds the token given at sign-in and the user JSON with its store.
        assertEquals("tok-u1", session.getString("token"))
        assertEquals("s1", JSONObject(session.getString("userJson")).getString("store_id"))
        assertTrue(json(bridge.getOfflineAuthState()).getBoolean("valid"))
        importProducts()

        // Nothing unsent in s1, so another store opens its own database.
        assertTrue(signIn(store = "s2").getBoolean("success"))
        // The new store's database has none of s1's products.
        assertEquals("[]", bridge.getPosProductsDto(null))

        // Signing out empties the token and ends offline auth, so writes ask the user to sign in.
        bridge.clearSession()
        assertEquals("", json(bridge.getSessionFull()).getString("token"))
        assertFalse(json(bridge.getOfflineAuthState()).getBoolean("valid"))
        assertTrue(json(bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")).getString("error").contains("sign in"))
    }

    @Test
    fun switchIsRefusedWhileThePreviousStoreHasUnsentRows() {
        signIn()
        // The new customer leaves one unsent row in s1's outbox.
        bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")
        assertTrue(signIn(store = "s2").getString("error").contains("pending data"))
        // A different staff member on the same store is refused as well.
        assertFalse(signIn(user = "u9").getBoolean("success"))
        // The same staff on the same store signs in again.
        assertTrue(signIn().getBoolean("success"))
        // Signing in again keeps the one pending row.
        assertEquals(1, bridge.getPendingOutboxCount())
    }

    @Test
    fun sessionNeedsStoreAndStaffIdentity() {
        // A checked save needs a store_id and a staff id, and the reply names whichever is
        // missing.
        assertTrue(json(bridge.saveSessionChecked("t", """{"id":"u1"}""", "{}")).getString("error").contains("store_id"))
        assertTrue(json(bridge.saveSessionChecked("t", """{"store_id":"s1"}""", "{}")).getString("error").contains("staff identity"))
        // The unchecked full save and the token save both replace the token, and the token save
        // also stores the shop name.
        bridge.saveSessionFull("tok-full", """{"id":"u1","store_id":"s1","role":"ADMIN"}""", """{"id":"s1"}""")
        assertEquals("tok-full", json(bridge.getSessionFull()).getString("token"))
        bridge.saveSessionToken("tok-2", "Ravi", "Ram Stores")
        assertEquals("tok-2", json(bridge.getSessionFull()).getString("token"))
        assertEquals("Ram Stores", app.container.sessionStore.storeName)
    }

    @Test
    fun permissionsFollowRoleAndGrantedActions() {
        // A cashier gets only the actions listed here.
        signIn(role = "CASHIER", permissions = listOf("customer.create", "sale.create"))
        importProducts()
        assertTrue(json(bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")).getBoolean("success"))
        // Creating an expense is not among those actions, so it is refused.
        val denied = json(bridge.createExpense("""{"id":"e1","category":"Tea","amount":30,"expense_date":"2026-12-18"}"""))
        assertTrue(denied.getString("error").contains("not granted"))
        // A sale on credit also needs udhar.give.
        val credit = """{"id":"s-1","total_amount":60,"customer_id":"c1","udhar_amount":60,"items":[{"product_id":"p1","product_name":"Rice","quantity":1,"price":60}]}"""
        assertTrue(json(bridge.createSale(credit)).getString("error").contains("not granted"))

        // A manager may create expenses with no actions listed, and a viewer may not write at all.
        signIn(role = "MANAGER")
        assertTrue(json(bridge.createExpense("""{"id":"e1","category":"Tea","amount":30,"expense_date":"2026-12-18"}""")).getBoolean("success"))
        signIn(role = "VIEWER")
        assertTrue(json(bridge.createCustomer("""{"id":"c2","full_name":"B","phone_number":"9000000002"}""")).getString("error").contains("Authenticated store access"))
    }

    @Test
    fun writesStopWhenTheOfflineAuthWindowEnds() {
        signIn()
        // Moves the end of the offline window 1 ms into the past; commit writes it at once so the
        // bridge reads the new value.
        sessionPrefs().edit().putLong("offline_auth_valid_until", System.currentTimeMillis() - 1).commit()
        assertFalse(json(bridge.getOfflineAuthState()).getBoolean("valid"))
        // Past the window, writes are refused and ask the user to reconnect.
        assertTrue(json(bridge.createCustomer("""{"id":"c1","full_name":"Asha","phone_number":"9000000001"}""")).getString("error").contains("Reconnect"))
    }

    @Test
    fun networkModeAcceptsOnlyKnownModes() {
        // AUTO until a mode is set; unknown names are refused, and a known name in lower case is
        // accepted and stored in upper case.
        assertEquals("AUTO", bridge.getNetworkMode())
        assertEquals("INVALID_NETWORK_MODE", json(bridge.setNetworkMode("satellite")).getString("error"))
        assertEquals("OFFLINE", json(bridge.setNetworkMode("offline")).getString("mode"))
        assertEquals("OFFLINE", bridge.getNetworkMode())
    }

    @Test
    fun legacyDatabaseMovesIntoTheStoreAndUpgrades() {
        // A database under the legacy file name, at schema version 5, holding one product with
        // stock 8.
        val legacy = app.getDatabasePath("khata_walllah_native.db").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(legacy, null).use { db ->
            db.execSQL("CREATE TABLE cached_products (id TEXT PRIMARY KEY, name TEXT, sku TEXT, price REAL, stock REAL)")
            db.execSQL("CREATE TABLE sale_outbox (id INTEGER PRIMARY KEY AUTOINCREMENT, payload TEXT NOT NULL, created_at INTEGER NOT NULL)")
            db.execSQL("INSERT INTO cached_products VALUES ('old1', 'Old Tea', 'T1', 12, 8)")
            db.version = 5
        }
        // The stored user already names store s1 before sign-in.
        app.container.sessionStore.userJson = """{"id":"u1","store_id":"s1"}"""

        assertTrue(signIn().getBoolean("success"))
        // Sign-in moves the legacy file away, and its product keeps stock 8 and is found by a
        // lowercase search.
        assertFalse(legacy.exists())
        assertEquals(8.0, stock("old1"), 0.0)
        assertEquals("old1", org.json.JSONArray(bridge.getProducts(10, 0, "tea")).getJSONObject(0).getString("id"))
        val sale = """{"id":"sale-1","total_amount":24,"items":[{"product_id":"old1","product_name":"Old Tea","quantity":2,"price":12}]}"""
        // Selling 2 of the moved product lowers its stock from 8 to 6.
        assertTrue(json(bridge.createSale(sale)).getBoolean("success"))
        assertEquals(6.0, stock("old1"), 0.0)
    }

    @Test(expected = IllegalStateException::class)
    fun databaseOfAnotherStoreIsRefused() {
        // Creates the s1 store database, then opens the same file as s2.
        DatabaseHelper(app, "khatawallah_store_s1.db", "s1").writableDatabase.close()
        try {
            DatabaseHelper(app, "khatawallah_store_s1.db", "s2").writableDatabase
        } catch (e: IllegalStateException) {
            assertTrue(e.message!!.startsWith("STORE_DB_IDENTITY_MISMATCH"))
            throw e
        }
    }
}

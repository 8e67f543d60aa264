package com.example.app

import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.example.app.bridge.WebAppInterface
import com.example.app.data.remote.SessionStore
import com.example.app.ui.MainActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Starts the app as its start does and hands tests the bridge that MainActivity registered. */
@RunWith(RobolectricTestRunner::class)
abstract class BridgeHarness {
    lateinit var activity: MainActivity
    lateinit var bridge: WebAppInterface
    val app: KhataApplication get() = RuntimeEnvironment.getApplication() as KhataApplication

    @Before
    fun startApp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
    }

    @After
    fun closeWork() = WorkManagerTestInitHelper.closeWorkDatabase()

    fun signIn(role: String = "ADMIN", store: String = "s1", user: String = "u1", permissions: List<String>? = null): JSONObject {
        val userJson = JSONObject().put("id", user).put("store_id", store).put("role", role)
        permissions?.let { userJson.put("access", JSONObject().put("permissions", JSONArray(it))) }
        return JSONObject(bridge.saveSessionChecked("tok-$user", userJson.toString(), """{"id":"$store","store_code":"KW"}"""))
    }

    /** Two products, p1 (rice, 60, stock 10) and p2 (salt, 20, stock 5). */
    fun importProducts() = bridge.importProductsSnapshot(
        """[{"id":"p1","name":"Rice 1kg","price":60,"stock":10,"sku":"RICE1"},{"id":"p2","name":"Salt","price":20,"stock":5}]"""
    )

    fun stock(id: String): Double {
        val products = JSONArray(bridge.getPosProductsDto(null))
        return (0 until products.length()).map { products.getJSONObject(it) }.first { it.getString("id") == id }.getDouble("stock")
    }

    fun json(answer: String) = JSONObject(answer)

    /** The session's preferences, for moving the offline-auth window the way time would. */
    fun sessionPrefs(): android.content.SharedPreferences =
        SessionStore::class.java.getDeclaredField("prefs").apply { isAccessible = true }
            .get(app.container.sessionStore) as android.content.SharedPreferences
}

/*
 * Exercises PosApi against a MockWebServer whose base URL is set through the khata.posApiUrl
 * property. A login stores the token, staff name and store name in the session store. A product
 * request then carries that token as a bearer header. A rejected login passes the server's message
 * to its callback. Responses are queued in call order, and callbacks are awaited by idling the
 * main looper.
 */
package com.example.app.data.remote

import com.example.app.KhataApplication
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class PosApiTest {
    private val server = MockWebServer()

    @Before fun setUp() {
        server.start()
        System.setProperty("khata.posApiUrl", server.url("/").toString().trimEnd('/'))
    }

    @After fun tearDown() {
        server.shutdown()
        System.clearProperty("khata.posApiUrl")
    }

    /** Waits for the callback, which PosApi posts to the main looper. */
    private fun <T> answer(call: ((T) -> Unit) -> Unit): T {
        val got = mutableListOf<T>()
        call { got += it }
        // Up to 500 rounds of 10 ms each. single() also fails the test if the callback fired more
        // than once.
        repeat(500) {
            ShadowLooper.idleMainLooper()
            if (got.isNotEmpty()) return got.single()
            Thread.sleep(10)
        }
        error("no answer")
    }

    @Test fun loginKeepsTheSessionSignedRequestsFollowAndAWrongPasswordGetsTheServersMessage() {
        val app = RuntimeEnvironment.getApplication() as KhataApplication
        val api = app.container.posApi
        // The three responses are served first in, first out, one for each of the three calls
        // below.
        server.enqueue(MockResponse().setBody("""{"token":"t1","user":{"name":"Asha"},"store":{"store_name":"Asha Kirana"}}"""))
        server.enqueue(MockResponse().setBody("""[{"id":"p1","name":"Rice","barcode":"890","price":60,"stock":5,"category_name":"Grocery"}]"""))
        server.enqueue(MockResponse().setResponseCode(401).setBody("""{"error":"INVALID_CREDENTIALS","message":"Invalid username or password"}"""))

        // A successful login answers null; the callback's String carries a message only on
        // failure.
        assertNull(answer<String?> { api.login("9876500001", "secret1", it) })
        assertEquals(listOf("t1", "Asha", "Asha Kirana"), app.container.sessionStore.run { listOf(token, staffName, storeName) })
        val login = server.takeRequest()
        assertEquals("/api/auth/pos/login", login.path)
        assertEquals("secret1", JSONObject(login.body.readUtf8()).getString("password"))

        val products = answer<Pair<List<Product>?, String?>> { done -> api.products("") { list, error -> done(list to error) } }
        // JSON price 60 and stock 5 arrive as doubles 60.0 and 5.0, and category_name maps to
        // category.
        assertEquals(listOf(Product("p1", "Rice", "890", 60.0, 5.0, category = "Grocery")) to null, products)
        assertEquals("Bearer t1", server.takeRequest().getHeader("Authorization"))

        // The caller gets the 401 body's message field, not its error code.
        assertEquals("Invalid username or password", answer<String?> { api.login("9876500001", "wrong", it) })
    }
}

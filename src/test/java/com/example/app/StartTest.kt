/*
 * Starts MainActivity under Robolectric and checks its wiring after setup: a WebAppInterface is
 * registered on the WebView as "Android", the activity is published through MainActivity.instance,
 * the WebView sits directly inside swipeRefreshLayout, the configured web app URL is loaded, and
 * network mode starts as AUTO.
 */
package com.example.app

import com.example.app.bridge.WebAppInterface
import com.example.app.ui.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun mainActivityComesUpWithTheBridgeOnItsWebView() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric's shadow records registered JavaScript interfaces and the last URL loaded.
        val webView = shadowOf(activity.webView)

        val bridge = webView.getJavascriptInterface("Android")
        assertTrue(bridge is WebAppInterface)
        assertSame(activity, MainActivity.instance?.get())
        assertSame(activity.swipeRefreshLayout, activity.webView.parent)
        assertEquals(ServerSettings.webAppUrl, webView.lastLoadedUrl)
        assertEquals("AUTO", (bridge as WebAppInterface).getNetworkMode())
    }
}

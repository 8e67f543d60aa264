/*
 * Checks that WebAppInterface.isOnline needs two things: the active network must report internet
 * capability, and a TCP connection to a probe host and port must succeed. The probe address comes
 * from system properties, so a local ServerSocket serves as the reachable end. The test flips each
 * condition in turn and expects false, then true, then false.
 */
package com.example.app.bridge

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.app.ui.MainActivity
import java.net.InetAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class OnlineCheckTest {
    /**
     * Clears the probe properties so later tests in the same JVM do not pick up a closed port.
     */
    @After fun tearDown() {
        System.clearProperty("khata.onlineProbeHost")
        System.clearProperty("khata.onlineProbePort")
    }

    @Test fun isOnlineNeedsAnInternetNetworkAndAnAnswerFromTheProbeAddress() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("Android") as WebAppInterface
        // Port 0 lets the OS pick a free port. A listening socket completes the TCP handshake from
        // its backlog without accept() being called, so a backlog of 1 is enough for one probe.
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { probe ->
            System.setProperty("khata.onlineProbeHost", "127.0.0.1")
            System.setProperty("khata.onlineProbePort", probe.localPort.toString())
            // Robolectric's Wi-Fi has no internet capability until it is given one.
            assertFalse(bridge.isOnline())
            val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
            // Adds NET_CAPABILITY_INTERNET to the active network. That capability is the only
            // condition the first assertion lacked, so isOnline now turns true.
            shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            })
            assertTrue(bridge.isOnline())
        }
        // The probe port is closed now, so the connection is refused.
        assertFalse(bridge.isOnline())
    }
}

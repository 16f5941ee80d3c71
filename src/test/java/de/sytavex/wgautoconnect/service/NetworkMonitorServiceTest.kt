/*
 * Tests NetworkMonitorService under Robolectric: the start command's return value and foreground
 * notification, that a second start keeps the first settings, the notification's content and
 * channel handling, the rule that picks a tunnel broadcast, and the live path from a Wi-Fi
 * callback to a broadcast and on to unregistering the callback. Wi-Fi and VPN state are faked
 * through shadows of WifiManager and ConnectivityManager, and the sent broadcasts are read back
 * from the application shadow.
 */
package de.sytavex.wgautoconnect.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import de.sytavex.wgautoconnect.MainActivity
import de.sytavex.wgautoconnect.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * These are the broadcast actions that the service sends to switch the tunnel, and the tests
 * compare sent actions against them.
 */
private const val UP = "com.wireguard.android.action.SET_TUNNEL_UP"
private const val DOWN = "com.wireguard.android.action.SET_TUNNEL_DOWN"

@RunWith(RobolectricTestRunner::class)
class NetworkMonitorServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connectivity = app.getSystemService(ConnectivityManager::class.java)!!

    /**
     * A null ssid leaves the WifiInfo without an SSID, which stands for no Wi-Fi, and vpn marks
     * the active network as carrying the VPN transport.
     */
    private fun onWifi(ssid: String?, vpn: Boolean) {
        val info = WifiInfo.Builder()
        if (ssid != null) info.setSsid(ssid.toByteArray())
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info.build())
        val capabilities = ShadowNetworkCapabilities.newInstance()
        if (vpn) shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
    }

    private fun start(network: String, tunnel: String) =
        Intent(app, NetworkMonitorService::class.java).putExtra("network", network).putExtra("tunnel", tunnel)

    /**
     * Copies the list, so later clears don't change a result already taken.
     */
    private fun sent() = shadowOf(app).broadcastIntents.toList()

    /**
     * Polls every 20 ms for up to 10 s, because the monitor's job runs off the test thread;
     * missing the deadline fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(20)
        }
    }

    @Test
    fun startPostsNotificationAndLaunchesOneJob() {
        val controller = Robolectric.buildService(NetworkMonitorService::class.java).create()
        val service = controller.get()
        // START_REDELIVER_INTENT makes the system restart the service with its last intent after
        // killing it.
        assertEquals(Service.START_REDELIVER_INTENT, service.onStartCommand(start("Home", "wg0"), 0, 1))
        assertEquals("network_service", shadowOf(service).lastForegroundNotification.channelId)

        // A second start with other values leaves the first ones in place, so only one job runs.
        service.onStartCommand(start("Other", "wg1"), 0, 2)
        assertEquals("Home", service.network)
        assertEquals("wg0", service.tunnel)
        controller.destroy()
    }

    @Test
    fun notificationOpensHomeAndKeepsAnExistingChannel() {
        val service = Robolectric.buildService(NetworkMonitorService::class.java).create().get()
        val manager = app.getSystemService(NotificationManager::class.java)!!
        val notification = service.buildNotification()!!
        assertEquals(app.getString(R.string.network_service), manager.getNotificationChannel("network_service").name)
        assertEquals(app.getString(R.string.wireguard_app), notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertEquals(R.drawable.ic_service_on, notification.smallIcon.resId)
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(notification.contentIntent).savedIntent.component)

        // The channel is recreated under another name, and checking that it survives shows that
        // buildNotification creates the channel only when none exists.
        manager.deleteNotificationChannel("network_service")
        manager.createNotificationChannel(NotificationChannel("network_service", "Kept", NotificationManager.IMPORTANCE_HIGH))
        service.buildNotification()
        assertEquals("Kept", manager.getNotificationChannel("network_service").name)
    }

    @Test
    fun switchesTunnelBySsidUnlessVpnAlreadyMatches() {
        val service = Robolectric.buildService(NetworkMonitorService::class.java).create().get()
        service.network = "Home"
        service.tunnel = "wg0"
        // Earlier broadcasts are cleared first, so each result lists only what this call sent.
        fun update(ssid: String?, vpn: Boolean, checkNetwork: Boolean = true): List<String?> {
            shadowOf(app).clearBroadcastIntents()
            onWifi(ssid, vpn)
            runBlocking { service.updateTunnelState(checkNetwork) }
            return sent().map { it.action }
        }
        // On the home SSID with the VPN up, the tunnel goes down. Away, or with no Wi-Fi, and with
        // no VPN, it goes up. When the VPN already matches, nothing is sent. With checkNetwork
        // false the SSID isn't compared, so home without a VPN gets UP.
        assertEquals(listOf(DOWN), update("Home", true))
        assertEquals("com.wireguard.android", sent()[0].`package`)
        assertEquals("wg0", sent()[0].getStringExtra("tunnel"))
        assertEquals(listOf(UP), update("Cafe", false))
        assertEquals(listOf(UP), update(null, false))
        assertEquals(emptyList<String>(), update("Home", false))
        assertEquals(emptyList<String>(), update("Cafe", true))
        assertEquals(listOf(UP), update("Home", false, checkNetwork = false))
    }

    @Test
    fun wifiChangesSwitchTheTunnelUntilDestroyed() {
        // The state is set before the start, so the first emission sees home with the VPN up and
        // sends DOWN.
        onWifi("Home", true)
        val controller = Robolectric.buildService(NetworkMonitorService::class.java, start("Home", "wg0"))
            .create().startCommand(0, 1)
        await { sent().any { it.action == DOWN && it.getStringExtra("tunnel") == "wg0" } }
        await { shadowOf(connectivity).networkCallbacks.isNotEmpty() }

        onWifi("Cafe", false)
        // The callbacks are invoked by hand to stand for the Wi-Fi change.
        shadowOf(connectivity).networkCallbacks.toList().forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        await { sent().any { it.action == UP } }

        controller.destroy()
        // Destroying the service cancels the job, and awaitClose then unregisters the callback.
        await { shadowOf(connectivity).networkCallbacks.isEmpty() }
    }
}

/*
 * Turns Wi-Fi changes into a flow of SSIDs and runs the monitor on that flow. WifiStateCollector
 * is the producer block of a callbackFlow, and ServiceTask collects that flow. Each emission makes
 * the service re-check the tunnel.
 */
package unnamed

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import de.sytavex.wgautoconnect.service.NetworkMonitorService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.callbackFlow

enum class TunnelState { Up, Down }

/** The SSID without quotes; null when not on Wi-Fi or when it can't be read. */
class SsidHolder(val ssid: String?) {
    companion object {
        fun read(wifiManager: WifiManager): SsidHolder {
            val ssid = wifiManager.connectionInfo?.ssid
            // A quoted "Home" becomes Home, while UNKNOWN_SSID and a missing connection both give
            // null.
            return SsidHolder(if (ssid == null || ssid == WifiManager.UNKNOWN_SSID) null else ssid.removeSurrounding("\""))
        }
    }
}

/** Sends the current SSID at once, then one on each Wi-Fi change, until the flow is closed. */
class WifiStateCollector(private val service: NetworkMonitorService) :
    suspend (ProducerScope<SsidHolder>) -> Unit {

    override suspend fun invoke(scope: ProducerScope<SsidHolder>) {
        // This is sent before the callback is registered, so the collector gets a first state
        // without waiting for a change.
        scope.send(SsidHolder.read(service.wifiManager))
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Callbacks can't suspend, so trySend is used; its result is ignored, so a value
                // that the buffer refuses is dropped.
                scope.trySend(SsidHolder.read(service.wifiManager))
            }

            override fun onLost(network: Network) {
                scope.trySend(SsidHolder(null))
            }
        }
        val request = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        service.getConnectivityManager().registerNetworkCallback(request, callback)
        // Suspends until the collector cancels and then unregisters the callback; the service test
        // checks that the callback list empties on destroy.
        scope.awaitClose { service.getConnectivityManager().unregisterNetworkCallback(callback) }
    }
}

/** The monitor's job: switches the tunnel on each Wi-Fi emission. */
class ServiceTask(private val service: NetworkMonitorService) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The emitted value is not used, because updateTunnelState reads the Wi-Fi state itself.
        callbackFlow(WifiStateCollector(service))
            .collect { service.updateTunnelState(true) }
    }
}

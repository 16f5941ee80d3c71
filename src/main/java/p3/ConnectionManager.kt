/*
 * Starts the monitor service as a foreground service with the network and tunnel as string extras.
 * It stops the service by its component alone, so the extras play no part in stopping.
 */
package p3

import android.content.Context
import android.content.Intent
import de.sytavex.wgautoconnect.service.NetworkMonitorService

/** Starts and stops the network monitor. */
class ConnectionManager(private val context: Context) {
    fun start(network: String, tunnel: String) {
        context.startForegroundService(
            Intent(context, NetworkMonitorService::class.java).putExtra("network", network).putExtra("tunnel", tunnel)
        )
    }

    fun stop() {
        context.stopService(Intent(context, NetworkMonitorService::class.java))
    }
}

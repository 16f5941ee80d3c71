/*
 * Reads the current SSID afresh on each call through SsidHolder.read, and nothing is cached.
 */
package s3

import android.content.Context
import android.net.wifi.WifiManager
import unnamed.SsidHolder

/** The Wi-Fi that the device is on now. */
class WifiNetworkRepository(private val context: Context) {
    fun currentSsid(): String? = SsidHolder.read(context.getSystemService(WifiManager::class.java)!!).ssid
}

/*
 * Drives MainActivity under Robolectric through its views and checks the effects through shadows:
 * the service intents started and stopped, the permission request, the field errors, the values
 * read back by a fresh activity, and the SSID prefill. Each test gets fresh preferences, so stored
 * values do not carry over from one test to the next.
 */
package de.sytavex.wgautoconnect

import android.Manifest
import android.content.ComponentName
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.view.View
import android.widget.EditText
import de.sytavex.wgautoconnect.service.NetworkMonitorService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val monitor = ComponentName(app, NetworkMonitorService::class.java)

    /**
     * setup() runs the activity through create, start and resume, so onCreate's prefill and
     * listeners are in place.
     */
    private fun open() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun MainActivity.field(id: Int) = findViewById<EditText>(id)!!

    @Test
    fun startStoresBothAndStartsMonitor() {
        val activity = open()
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        activity.field(R.id.network).setText("Home")
        activity.field(R.id.tunnel).setText("wg0")
        activity.findViewById<View>(R.id.start)!!.performClick()

        val intent = shadowOf(app).nextStartedService
        assertEquals(monitor, intent.component)
        assertEquals("Home", intent.getStringExtra("network"))
        assertEquals("wg0", intent.getStringExtra("tunnel"))
        // A second activity reads the fields from SettingsStore, which shows that the click saved
        // them.
        val again = open()
        assertEquals("Home", again.field(R.id.network).text.toString())
        assertEquals("wg0", again.field(R.id.tunnel).text.toString())
    }

    @Test
    fun emptyFieldShowsErrorAndStartsNothing() {
        val activity = open()
        // With both fields empty, only the network error is set, because the checks stop at the
        // first empty field.
        activity.findViewById<View>(R.id.start)!!.performClick()
        assertNotNull(activity.field(R.id.network).error)

        activity.field(R.id.network).setText("Home")
        activity.findViewById<View>(R.id.start)!!.performClick()
        assertNotNull(activity.field(R.id.tunnel).error)
        // Null means that neither click reached ConnectionManager.start.
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun stopStopsMonitor() {
        open().findViewById<View>(R.id.stop)!!.performClick()
        assertEquals(monitor, shadowOf(app).nextStoppedService.component)
    }

    @Test
    fun networkFieldShowsCurrentWifiWhenNoneStored() {
        // With nothing stored, the network field falls back to the current SSID, which is shown
        // without quotes.
        val info = WifiInfo.Builder().setSsid("Cafe".toByteArray()).build()
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
        assertEquals("Cafe", open().field(R.id.network).text.toString())
    }
}

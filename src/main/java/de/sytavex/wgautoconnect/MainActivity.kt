/*
 * Shows the home screen and keeps its HomeViewModel across rotations in a ViewModelStore that it
 * manages by hand. It wires two buttons: start checks both fields, stores them through
 * SettingsStore and starts the monitor through ConnectionManager, and stop stops the monitor. The
 * network field is filled with the stored value or, when none is stored, the current SSID.
 */
package de.sytavex.wgautoconnect

import android.Manifest
import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import de.sytavex.wgautoconnect.home.HomeViewModel
import i3.SettingsStore
import p3.ConnectionManager
import s3.WifiNetworkRepository

/** The home screen: the home Wi-Fi and the tunnel, and the monitor's start and stop. */
class MainActivity : Activity() {

    /**
     * The store is handed to the next instance through onRetainNonConfigurationInstance, so a
     * rotated activity reuses the same model.
     */
    private lateinit var store: ViewModelStore

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        store = lastNonConfigurationInstance as ViewModelStore? ?: ViewModelStore()
        val factory = viewModelFactory {
            initializer {
                HomeViewModel(
                    WifiNetworkRepository(applicationContext),
                    ConnectionManager(applicationContext),
                    SettingsStore(applicationContext)
                )
            }
        }
        val model = ViewModelProvider.create(store, factory)[HomeViewModel::class]

        val network = findViewById<EditText>(R.id.network)!!
        val tunnel = findViewById<EditText>(R.id.tunnel)!!
        network.setText(model.settingsStore.network ?: model.wifiNetworkRepository.currentSsid())
        tunnel.setText(model.settingsStore.tunnel)
        findViewById<Button>(R.id.start)!!.setOnClickListener {
            val home = network.text.toString()
            val name = tunnel.text.toString()
            // The fields are checked in order, so when both are empty only the network field gets
            // an error on this click.
            when {
                home.isEmpty() -> network.error = getString(R.string.required)
                name.isEmpty() -> tunnel.error = getString(R.string.required)
                else -> {
                    // The values are saved before starting, so a reopened screen shows the values
                    // last started.
                    model.settingsStore.network = home
                    model.settingsStore.tunnel = name
                    model.connectionManager.start(home, name)
                }
            }
        }
        findViewById<Button>(R.id.stop)!!.setOnClickListener { model.connectionManager.stop() }

        // The permissions are requested on every creation, rotations included, with request code
        // 0.
        requestPermissions(
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.POST_NOTIFICATIONS,
                "com.wireguard.android.permission.CONTROL_TUNNELS"
            ),
            0
        )
    }

    override fun onRetainNonConfigurationInstance(): Any = store

    override fun onDestroy() {
        // The store is cleared only on a real finish, which keeps the retained store alive through
        // a configuration change.
        if (!isChangingConfigurations) store.clear()
        super.onDestroy()
    }
}

/*
 * Keeps the home network and tunnel names in a private preferences file. Both read null until
 * first set, and writes go through apply(), so they are saved asynchronously.
 */
package i3

import android.content.Context

/** The stored home network and tunnel. */
class SettingsStore(context: Context) {
    private val preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    var network: String?
        get() = preferences.getString("network", null)
        set(value) = preferences.edit().putString("network", value).apply()

    var tunnel: String?
        get() = preferences.getString("tunnel", null)
        set(value) = preferences.edit().putString("tunnel", value).apply()
}

/*
 * Holds three collaborators as public final fields of an Android ViewModel, so the home screen
 * gets the same instances back after configuration changes.
 */
package de.sytavex.wgautoconnect.home;

import androidx.lifecycle.ViewModel;

import i3.SettingsStore;

import p3.ConnectionManager;

import s3.WifiNetworkRepository;

public final class HomeViewModel extends ViewModel {

    public final WifiNetworkRepository wifiNetworkRepository;
    public final ConnectionManager connectionManager;
    public final SettingsStore settingsStore;

    /**
     * Stores each argument as given, with no null checks and no other work; the fields are never
     * reassigned afterwards.
     */
    public HomeViewModel(WifiNetworkRepository wifiNetworkRepository,
                         ConnectionManager connectionManager,
                         SettingsStore settingsStore) {
        super();
        this.wifiNetworkRepository = wifiNetworkRepository;
        this.connectionManager = connectionManager;
        this.settingsStore = settingsStore;
    }
}

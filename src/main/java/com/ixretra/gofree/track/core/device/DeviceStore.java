package com.ixretra.gofree.track.core.device;

import android.content.SharedPreferences;

import com.ixretra.gofree.track.bluetooth.bruto.BrutoDeviceInfo;

/**
 * Keeps the Wi-Fi network last given to the device.
 */
public class DeviceStore {
    private static final String WIFI_SSID = "WIFI_SSID";
    private final SharedPreferences preferences;

    public DeviceStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void saveWifiInfo(BrutoDeviceInfo network) {
        // Only the SSID is kept. apply updates memory at once, so a read right after already sees
        // the new value.
        preferences.edit().putString(WIFI_SSID, network.getSsid()).apply();
    }

    /** The saved network; its SSID is null when none was saved. */
    public BrutoDeviceInfo getWifiInfo() {
        // Never null. A null SSID inside means no network was saved.
        return new BrutoDeviceInfo(preferences.getString(WIFI_SSID, null));
    }
}

package com.ixretra.gofree.track.bluetooth.bruto;

import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

/**
 * The name a Track device is shown under: its Bluetooth name, or its address when it has none.
 */
public class BrutoDeviceNames {
    /**
     * Package-private. setDeviceNames reads it to make this the current device.
     */
    final BluetoothDevice device;

    public BrutoDeviceNames(BluetoothDevice device) {
        this.device = device;
    }

    public static String getDisplayName(BluetoothDevice device) {
        String name = device.getName();
        // A null or empty name falls back to the address.
        return TextUtils.isEmpty(name) ? device.getAddress() : name;
    }
}

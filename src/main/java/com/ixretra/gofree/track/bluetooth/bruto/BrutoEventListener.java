package com.ixretra.gofree.track.bluetooth.bruto;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;

/**
 * Events from a Track device link. States: 0 none, 2 connecting, 3 connected, 4 serial connected,
 * -1 connection failed, -2 connection lost. A screen overrides the events it handles.
 */
public interface BrutoEventListener {
    /**
     * Reached through BrutoDeviceListener.onStateChanged. A state of 0 or below has already
     * cleared pending commands.
     */
    default void onDeviceStateChanged(BluetoothDevice device, int state) {
    }

    default void onCommandSent(BluetoothDevice device, String command) {
    }

    /**
     * command is null when a reply arrives with no command left unanswered.
     */
    default void onCommandResponse(BluetoothDevice device, String command, String response) {
    }

    /** The Wi-Fi networks the device sees. */
    default void onDevicesListed(BluetoothDevice device, ArrayList<BrutoDeviceInfo> devices) {
    }

    /** currentSsid is the network the device was given; ssidList is its whole Wi-Fi reply. */
    default void onWifiNameReceived(BluetoothDevice device, String currentSsid, String ssidList) {
    }

    /** The device has joined the network wifiName. */
    default void onWifiStatusUpdate(BluetoothDevice device, String wifiName) {
    }

    default void onRssiChanged(BluetoothDevice device, int rssi) {
    }
}

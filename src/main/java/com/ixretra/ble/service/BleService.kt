package com.ixretra.ble.service

/**
 * An open link to a BLE device, as the screens hold it.
 */
interface BleService {
    /**
     * Ends the link. BluetoothConnectionManager.disconnectAll calls it.
     */
    fun disconnect()
}

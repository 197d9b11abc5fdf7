package com.ixretra.ble.service

import android.bluetooth.BluetoothGattDescriptor
import java.io.IOException
import java.util.UUID

/**
 * A text serial link over the device's serial GATT service: commands are written to its data
 * characteristic and replies arrive as notifications of the same characteristic.
 */
class BleSerialPort(service: BleService) {
    /**
     * Throws ClassCastException for any BleService that is not a BluetoothLeService.
     */
    private val service = service as BluetoothLeService
    private var characteristic: android.bluetooth.BluetoothGattCharacteristic? = null
    /** Receives the bytes the device sends. */
    var receiver: ((ByteArray) -> Unit)? = null

    /**
     * Needs a connected link with services discovered. Each missing step throws IOException, and
     * characteristic is set last, so a failed open leaves the port unopened.
     */
    fun open() {
        val gatt = service.gatt ?: throw IOException("not connected")
        val serial = gatt.getService(SERVICE_UUID) ?: throw IOException("no serial service")
        val data = serial.getCharacteristic(DATA_UUID) ?: throw IOException("no serial characteristic")
        if (!gatt.setCharacteristicNotification(data, true)) throw IOException("notifications refused")
        // the device sends notifications only once its client configuration descriptor asks for them
        val config = data.getDescriptor(CLIENT_CONFIG_UUID) ?: throw IOException("no notification descriptor")
        // Blocks until the device confirms the descriptor write, or throws on refusal or timeout.
        service.write(config, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        // Replaces any earlier data listener on the service. Bytes go to whatever receiver holds
        // when they arrive.
        service.dataListener = { bytes -> receiver?.invoke(bytes) }
        characteristic = data
    }

    fun sendCommand(command: String) {
        // The whole command goes out as UTF-8 bytes in a single write.
        service.write(characteristic ?: throw IOException("port not open"), command.toByteArray())
    }

    companion object {
        const val TAG = "BleSerialPort"
        @JvmField val SERVICE_UUID: UUID = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D701")
        private val DATA_UUID: UUID = UUID.fromString("2456E1B9-26E2-8F83-E744-F34F01E9D703")
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    }
}

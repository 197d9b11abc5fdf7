/*
 * Wraps one BluetoothGatt connection and turns its asynchronous callbacks into blocking calls.
 * Each request starts a GATT operation, then waits on a CountDownLatch that the matching callback
 * counts down, and throws IOException on refusal, on failure or after ten seconds. connect must
 * run first, since discoverServices and every write read gatt. Writes share one latch and one
 * status slot, which are swapped for each write under the object lock, so only one write is in
 * flight at a time. Notification values go to dataListener from the callback.
 */
package com.ixretra.ble.service

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * GATT client for one device. connect, discoverServices and write block until the device answers,
 * so they are called from a background coroutine or thread.
 */
class BluetoothLeService(private val device: BluetoothDevice, private val context: Context) : BleService {
    var gatt: BluetoothGatt? = null
        private set
    /** Receives the value of every characteristic notification. */
    var dataListener: ((ByteArray) -> Unit)? = null
    /**
     * Opened by the first report of connected or disconnected; linked then tells which of the two
     * it was.
     */
    private val connected = CountDownLatch(1)
    @Volatile private var linked = false
    private val discovered = CountDownLatch(1)
    /**
     * Replaced with a fresh latch at the start of each write, because a latch opens only once.
     */
    @Volatile private var written = CountDownLatch(1)
    @Volatile private var writeStatus = BluetoothGatt.GATT_SUCCESS

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            // States in between, such as connecting, are ignored, so the latch opens only on a
            // final outcome.
            if (newState == BluetoothProfile.STATE_CONNECTED || newState == BluetoothProfile.STATE_DISCONNECTED) {
                linked = newState == BluetoothProfile.STATE_CONNECTED
                connected.countDown()
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            discovered.countDown()
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // The status is stored before the countdown, so the waiting write reads it once await
            // returns.
            writeStatus = status
            written.countDown()
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            writeStatus = status
            written.countDown()
        }

        // Before API 33 the value is only on the characteristic; from 33 on it is passed in.
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
            dataListener?.invoke(characteristic.value)
        }

        override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            dataListener?.invoke(value)
        }
    }

    /**
     * Passing false for autoConnect asks for a direct connection instead of waiting for the device
     * to appear.
     */
    fun connect() {
        gatt = device.connectGatt(context, false, callback)
        await(connected, "connect to ${device.address}")
        // The latch also opens on a disconnect, so linked is what tells failure from success.
        if (!linked) throw IOException("could not connect to ${device.address}")
    }

    fun discoverServices() {
        val gatt = gatt ?: throw IOException("not connected")
        // A false result means the request never started and no callback would come, so waiting
        // would only time out.
        if (!gatt.discoverServices()) throw IOException("service discovery refused")
        await(discovered, "discover services")
    }

    /**
     * Sets the value on the characteristic, then writes it, using the form that is deprecated from
     * API 33.
     */
    @Suppress("DEPRECATION")
    fun write(characteristic: BluetoothGattCharacteristic, value: ByteArray) = write {
        characteristic.value = value
        it.writeCharacteristic(characteristic)
    }

    @Suppress("DEPRECATION")
    fun write(descriptor: BluetoothGattDescriptor, value: ByteArray) = write {
        descriptor.value = value
        it.writeDescriptor(descriptor)
    }

    /** Starts one write and waits for the device to confirm it. */
    @Synchronized
    private fun write(start: (BluetoothGatt) -> Boolean) {
        val gatt = gatt ?: throw IOException("not connected")
        // The latch is renewed before the write starts, and the lock keeps a second write from
        // renewing it while this one waits.
        written = CountDownLatch(1)
        if (!start(gatt)) throw IOException("write refused")
        await(written, "write")
        // A confirmation can carry an error status, so the write fails even though the callback
        // arrived.
        if (writeStatus != BluetoothGatt.GATT_SUCCESS) throw IOException("write failed: $writeStatus")
    }

    override fun disconnect() {
        // close releases the client, and the null makes later calls throw "not connected".
        gatt?.disconnect()
        gatt?.close()
        gatt = null
    }

    private fun await(latch: CountDownLatch, what: String) {
        // Example: with no answer within 10 seconds, connect throws "timed out: connect to"
        // followed by the address.
        if (!latch.await(TIMEOUT_SECONDS, TimeUnit.SECONDS)) throw IOException("timed out: $what")
    }

    companion object {
        private const val TIMEOUT_SECONDS = 10L
    }
}

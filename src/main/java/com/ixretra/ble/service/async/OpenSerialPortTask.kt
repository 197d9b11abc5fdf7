/*
 * Lets Java open a BleSerialPort through openAsync, passing the error, or null, to the callback
 * and returning the cancellable task.
 */
package com.ixretra.ble.service.async

import com.ixretra.ble.async.openAsync
import com.ixretra.ble.callback.CallbackResult
import com.ixretra.ble.service.BleSerialPort
import com.ixretra.ble.task.CancellableTask

/**
 * Java entry to [openAsync].
 */
object OpenSerialPortTask {
    @JvmStatic
    fun openAsync(port: BleSerialPort, callback: (Exception?) -> CallbackResult?): CancellableTask =
            port.openAsync { error -> callback(error) }
}

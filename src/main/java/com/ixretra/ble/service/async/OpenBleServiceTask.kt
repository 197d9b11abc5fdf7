/*
 * Lets Java call the openBleServiceAsync extension of BleDevice, passing the error and the opened
 * service to a Java callback whose result is not read, and returning the task so it can be
 * cancelled.
 */
package com.ixretra.ble.service.async

import android.content.Context
import com.ixretra.ble.BleDevice
import com.ixretra.ble.async.openBleServiceAsync
import com.ixretra.ble.callback.CallbackResult
import com.ixretra.ble.service.BleService
import com.ixretra.ble.task.CancellableTask

/**
 * Java entry to [openBleServiceAsync].
 */
object OpenBleServiceTask {
    @JvmStatic
    fun openBleServiceAsync(device: BleDevice, context: Context,
                            callback: (Throwable?, BleService?) -> CallbackResult?): CancellableTask =
            device.openBleServiceAsync(context) { error, service -> callback(error, service) }
}

package com.ixretra.ble.async

import android.content.Context
import com.ixretra.ble.BleDevice
import com.ixretra.ble.operation.AsyncOperation
import com.ixretra.ble.service.BluetoothLeService
import kotlinx.coroutines.experimental.launch

/**
 *   AsyncOperation extension function that opens the BLE service and passes it, or the failure, to the callback
 */
fun BleDevice.openBleServiceAsync(context: Context,
                                  callBack: (Throwable?, BluetoothLeService?) -> Unit) = AsyncOperation("openBleServiceAsync").also { it.setJob(launch {
    // Exactly one argument is non-null: the service on success, the exception on failure.
    try {
        val service = openBleService(context)
        callBack(null, service)
    } catch (iex: Exception) {
        // The callback takes Throwable, but only Exception reaches it here.
        callBack(iex, null)
    }
}) }

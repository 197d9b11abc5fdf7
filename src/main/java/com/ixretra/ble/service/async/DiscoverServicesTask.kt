/*
 * Lets Java call the discoverServicesAsync extension on a link that must be a BluetoothLeService,
 * passing the error, or null, to the callback and returning the cancellable task.
 */
package com.ixretra.ble.service.async

import com.ixretra.ble.async.discoverServicesAsync
import com.ixretra.ble.callback.CallbackResult
import com.ixretra.ble.service.BleService
import com.ixretra.ble.service.BluetoothLeService
import com.ixretra.ble.task.CancellableTask

/**
 * Java entry to [discoverServicesAsync].
 */
object DiscoverServicesTask {
    /**
     * The cast throws ClassCastException for any other kind of BleService.
     */
    @JvmStatic
    fun discoverServicesAsync(service: BleService, callback: (Exception?) -> CallbackResult?): CancellableTask =
            (service as BluetoothLeService).discoverServicesAsync { error -> callback(error) }
}

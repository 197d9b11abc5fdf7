/*
 * Runs discoverServices in a coroutine started by launch, stores the job in a named
 * AsyncOperation, and reports the outcome to callBack with null or the caught Exception.
 */
package com.ixretra.ble.async

import com.ixretra.ble.operation.AsyncOperation
import com.ixretra.ble.service.BluetoothLeService
import kotlinx.coroutines.experimental.launch

/**
 *  AsyncOperation extension method for BluetoothLeService
 */
fun BluetoothLeService.discoverServicesAsync(callBack: (Exception?) -> Unit) = AsyncOperation("BluetoothLeService:discoverServicesAsync").also { it.setJob(launch {
    try {
        discoverServices()
        callBack(null)
    } catch (iex: Exception) {
        callBack(iex)
    }
}) }

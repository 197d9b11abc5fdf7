/*
 * Wraps the blocking open and sendCommand calls of BleSerialPort in coroutines started by launch,
 * and gives each job to a named AsyncOperation through setJob. The caller learns the outcome only
 * through the callback, which gets null on success or the caught Exception on failure.
 */
package com.ixretra.ble.async

import android.util.Log
import com.ixretra.ble.operation.AsyncOperation
import com.ixretra.ble.service.BleSerialPort
import kotlinx.coroutines.experimental.launch

/**
 *  AsyncOperation extension method for BleSerialPort
 */
fun BleSerialPort.openAsync(callback: (Exception?) -> Unit) = AsyncOperation("BleSerialPort:openAsync").also { it.setJob(launch {
    try {
        open()
        Log.d(BleSerialPort.TAG, "openAsync :: opened .... going to call callback")
        // The callback is invoked from the launched coroutine, so it does not necessarily run on
        // the calling thread.
        callback(null)
    } catch (iex: Exception) {
        Log.d(BleSerialPort.TAG, "openAsync() failed with error ~>  " + iex.localizedMessage)
        callback(iex)
    }
}) }

/**
 *  AsyncOperation extension method for BleSerialPort
 */
fun BleSerialPort.sendCommandAsync(command: String,
                                   callback: (Exception?) -> Unit) = AsyncOperation("BleSerialPort:sendCommandAsync").also { it.setJob(launch {
    try {
        sendCommand(command)
        callback(null)
    } catch (iex: Exception) {
        callback(iex)
    }
}) }

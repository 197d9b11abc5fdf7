/*
 * Holds a BluetoothDevice together with a name, alias, status and address so it can cross a
 * Parcel, and opens a BluetoothLeService for it. writeToParcel writes name, alias, status, address
 * and then the device, and the Parcel constructor must read them in that same order. CREATOR
 * rebuilds instances through that constructor. openBleService suspends the caller until connect
 * returns or throws.
 */
package com.ixretra.ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import com.ixretra.ble.service.BluetoothLeService

import kotlin.coroutines.experimental.suspendCoroutine
import kotlinx.coroutines.experimental.launch

class BleDevice : Parcelable {
    val tag: String = Companion.javaClass.simpleName

    val device: BluetoothDevice
    private var name : String?
    private var alias : String?
    private var status : Int?
    private var address : String

    /**
     * The name and address are copied from the device, the alias starts as null and the status
     * starts at 0.
     */
    constructor(device: BluetoothDevice) {
        this.device = device
        name = device.name
        alias = null
        status = 0
        address = device.address
    }

    constructor(p: Parcel){
        name = p.readString()
        alias = p.readString()
        status = p.readInt()
        // A null address in the parcel throws NullPointerException here.
        address = p.readString()!!
        // The device comes last, matching the write order.
        device = BluetoothDevice.CREATOR.createFromParcel(p)
    }

    // connects in a background coroutine and resumes once the service is connected
    suspend fun openBleService(context: Context) : BluetoothLeService = suspendCoroutine { continuation ->
        Log.d(tag, "openBleServiceAsync")
        launch {
            try {
                val service = BluetoothLeService(device, context)
                service.connect()
                continuation.resume(service)
            } catch (e: Exception) {
                // Failures from the service constructor or from connect both reach the suspended
                // caller as exceptions.
                continuation.resumeWithException(e)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(alias)
        // A null status is written as 0, so it reads back as 0.
        dest.writeInt(status ?: 0)
        dest.writeString(address)
        device.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BleDevice> = object : Parcelable.Creator<BleDevice> {
            override fun createFromParcel(source: Parcel): BleDevice {
                return BleDevice(source)
            }

            override fun newArray(size: Int): Array<BleDevice?> {
                return arrayOfNulls(size)
            }
        }
    }

}

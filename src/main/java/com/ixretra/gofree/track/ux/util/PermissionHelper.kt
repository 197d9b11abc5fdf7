/*
 * Each check asks ContextCompat whether one runtime permission is granted, whether coarse
 * location, external storage reading or camera, and returns true only when the answer equals
 * PERMISSION_GRANTED.
 */
package com.ixretra.gofree.track.ux.util

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.content.ContextCompat

/**
 * Whether the runtime permissions the screens ask for have been granted.
 */
object PermissionHelper {
    fun isLocationGranted(context: Context) = isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun hasStoragePermission(context: Context) = isGranted(context, Manifest.permission.READ_EXTERNAL_STORAGE)

    fun hasCameraPermission(context: Context) = isGranted(context, Manifest.permission.CAMERA)

    private fun isGranted(context: Context, permission: String) =
            ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
}

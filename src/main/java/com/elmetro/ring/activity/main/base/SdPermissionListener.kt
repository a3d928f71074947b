/*
 * Declares a one-method callback that receives an SD card location string.
 */
package com.elmetro.ring.activity.main.base

interface SdPermissionListener {
    fun onPermissionResult(sdCardAddress: String)
}

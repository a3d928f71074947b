/*
 * One shared LatLng constant for the AMap 2D map classes.
 */
package com.elmetro.ring.util

import com.amap.api.maps2d.model.LatLng

object LocConstants {
    /** 未定位时的坐标 */
    @JvmField
    val ZERO_LATLNG = LatLng(0.0, 0.0)
}

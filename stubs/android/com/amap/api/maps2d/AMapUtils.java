/*
 * Stand-in for AMap 2D map's AMapUtils (com.amap.api.maps2d): distances between map points.
 */
package com.amap.api.maps2d;

import android.location.Location;

import com.amap.api.maps2d.model.LatLng;

public final class AMapUtils {

    private AMapUtils() {
    }

    /** Metres between two points along the earth's surface. */
    public static float calculateLineDistance(LatLng a, LatLng b) {
        float[] result = new float[1];
        Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result);
        return result[0];
    }
}

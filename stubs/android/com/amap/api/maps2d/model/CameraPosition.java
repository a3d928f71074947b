/*
 * Stand-in for AMap 2D map's CameraPosition (com.amap.api.maps2d.model): where the map looks.
 */
package com.amap.api.maps2d.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Stand-in for AMap 2D map's Marker (com.amap.api.maps2d.model): a marker on the map.
 */
package com.amap.api.maps2d.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    /** Where the marker's anchor sits on its icon, as fractions of its width and height. */
    public float[] getAnchor() {
        return new float[]{options.anchorU, options.anchorV};
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}

/*
 * Stand-in for AMap 2D map's UiSettings (com.amap.api.maps2d): the map's own controls.
 */
package com.amap.api.maps2d;

public final class UiSettings {
    private boolean myLocationButtonEnabled;

    UiSettings() {
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}

/*
 * Stand-in for AMap 2D map's LocationSource (com.amap.api.maps2d): where the map gets the device's
 * position once its my-location layer is on.
 */
package com.amap.api.maps2d;

import android.location.Location;

public interface LocationSource {
    void activate(OnLocationChangedListener listener);

    void deactivate();

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }
}

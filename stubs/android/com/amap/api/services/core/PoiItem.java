/*
 * Stand-in for AMap search's PoiItem (com.amap.api.services.core): a named place near the point a
 * reverse geocoding was asked for.
 */
package com.amap.api.services.core;

public class PoiItem {
    private final String title;

    public PoiItem(String id, LatLonPoint point, String title, String snippet) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }
}

/*
 * Stand-in for AMap 2D map's MyLocationStyle (com.amap.api.maps2d.model): how the device's position
 * is drawn (icon, and the accuracy circle's colours and stroke).
 */
package com.amap.api.maps2d.model;

public final class MyLocationStyle {
    BitmapDescriptor myLocationIcon;
    int strokeColor = 0xFF3C8CF0;
    float strokeWidth = 1f;
    int radiusFillColor = 0x333C8CF0;

    public MyLocationStyle myLocationIcon(BitmapDescriptor icon) {
        myLocationIcon = icon;
        return this;
    }

    public MyLocationStyle strokeColor(int color) {
        strokeColor = color;
        return this;
    }

    public MyLocationStyle strokeWidth(float width) {
        strokeWidth = width;
        return this;
    }

    public MyLocationStyle radiusFillColor(int color) {
        radiusFillColor = color;
        return this;
    }

    public BitmapDescriptor getMyLocationIcon() {
        return myLocationIcon;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getRadiusFillColor() {
        return radiusFillColor;
    }
}

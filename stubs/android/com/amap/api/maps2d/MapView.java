/*
 * Stand-in for AMap 2D map's MapView (com.amap.api.maps2d): the view of an AMap. It draws a plain
 * background, the markers and the device's position around the camera's target, at the camera's
 * zoom (256 px for the whole world at zoom 0, as map tiles do); see AMap.
 */
package com.amap.api.maps2d;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.amap.api.maps2d.model.CameraPosition;
import com.amap.api.maps2d.model.LatLng;
import com.amap.api.maps2d.model.Marker;

public class MapView extends View {

    private static final int SNAPSHOT_SIZE = 480;
    private final AMap map = new AMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AMap getMap() {
        return map;
    }

    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey("amap_zoom")) {
            map.camera = new CameraPosition(new LatLng(savedInstanceState.getDouble("amap_lat"),
                    savedInstanceState.getDouble("amap_lng")), savedInstanceState.getFloat("amap_zoom"));
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putDouble("amap_lat", map.camera.target.latitude);
        outState.putDouble("amap_lng", map.camera.target.longitude);
        outState.putFloat("amap_zoom", map.camera.zoom);
    }

    /** The device's position is followed only while the map shows. */
    public void onResume() {
        map.startLocation();
    }

    public void onPause() {
        map.stopLocation();
    }

    public void onDestroy() {
        map.stopLocation();
        map.markers.clear();
    }

    /** Nothing to trim: this map keeps no tile cache. */
    public void onLowMemory() {
    }

    Bitmap snapshot() {
        int w = getWidth() > 0 ? getWidth() : SNAPSHOT_SIZE;
        int h = getHeight() > 0 ? getHeight() : SNAPSHOT_SIZE;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawMap(new Canvas(bitmap), w, h);
        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas, getWidth(), getHeight());
    }

    private void drawMap(Canvas canvas, int w, int h) {
        canvas.drawColor(Color.rgb(0xF2, 0xEF, 0xE9));
        if (map.myLocation != null) {
            float x = x(map.myLocation.getLongitude(), w);
            float y = y(map.myLocation.getLatitude(), h);
            double metresPerPixel = 156543.03 * Math.cos(Math.toRadians(map.myLocation.getLatitude())) / Math.pow(2, map.camera.zoom);
            float radius = (float) (map.myLocation.getAccuracy() / metresPerPixel);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(map.myLocationStyle.getRadiusFillColor());
            canvas.drawCircle(x, y, radius, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(map.myLocationStyle.getStrokeColor());
            paint.setStrokeWidth(map.myLocationStyle.getStrokeWidth());
            canvas.drawCircle(x, y, radius, paint);
            if (map.myLocationStyle.getMyLocationIcon() != null) {
                drawIcon(canvas, map.myLocationStyle.getMyLocationIcon().getBitmap(getContext()), x, y, 0.5f, 0.5f);
            }
        }
        for (Marker marker : map.markers) {
            if (marker.getPosition() != null && marker.getIcon() != null) {
                float[] anchor = marker.getAnchor();
                drawIcon(canvas, marker.getIcon().getBitmap(getContext()), x(marker.getPosition().longitude, w),
                        y(marker.getPosition().latitude, h), anchor[0], anchor[1]);
            }
        }
    }

    private void drawIcon(Canvas canvas, Bitmap icon, float x, float y, float anchorU, float anchorV) {
        if (icon != null) {
            canvas.drawBitmap(icon, x - icon.getWidth() * anchorU, y - icon.getHeight() * anchorV, null);
        }
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, map.camera.zoom) / 360;
    }

    private float x(double longitude, int w) {
        return (float) (w / 2.0 + (longitude - map.camera.target.longitude) * pixelsPerDegree());
    }

    /**
     * Latitude is placed linearly here, at the same pixels per degree as longitude. The real map
     * draws Web Mercator tiles, where a degree of latitude grows taller away from the equator. So
     * far from the camera's target, north–south offsets come out smaller in this stub than on the
     * real map.
     */
    private float y(double latitude, int h) {
        return (float) (h / 2.0 - (latitude - map.camera.target.latitude) * pixelsPerDegree());
    }
}

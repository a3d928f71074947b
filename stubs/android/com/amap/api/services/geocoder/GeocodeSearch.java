/*
 * Stand-in for AMap search's GeocodeSearch (com.amap.api.services.geocoder). The served jar asks
 * the vendor's servers, which can't be had here. This stand-in answers a reverse geocoding from
 * Android's own Geocoder: the first address gives the formatted address, city and district, and
 * each address found gives a place (PoiItem) by its name. Where the Geocoder knows no address (as
 * under the host), the answer is the point itself: one place named by its coordinates.
 * The answer reaches the listener on the main thread; code 1000 is success.
 */
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class GeocodeSearch {

    public static final String AMAP = "autonavi";
    private static final int CODE_IO_ERROR = 1802;
    private static final int MAX_RESULTS = 10;

    private final Context context;
    private OnGeocodeSearchListener listener;

    public GeocodeSearch(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
        this.listener = listener;
    }

    public void getFromLocationAsyn(final RegeocodeQuery query) {
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Address> found;
                int code = AMapException.CODE_AMAP_SUCCESS;
                try {
                    found = new Geocoder(context).getFromLocation(query.point.getLatitude(), query.point.getLongitude(), MAX_RESULTS);
                } catch (IOException e) {
                    found = null;
                    code = CODE_IO_ERROR;
                }
                final RegeocodeResult result = new RegeocodeResult(found == null || found.isEmpty()
                        ? pointAddress(query.point) : toAddress(found));
                final int rCode = code;
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onRegeocodeSearched(result, rCode);
                        }
                    }
                });
            }
        }).start();
    }

    private static RegeocodeAddress toAddress(List<Address> addresses) {
        List<PoiItem> pois = new ArrayList<>();
        for (Address a : addresses) {
            String name = a.getFeatureName() != null ? a.getFeatureName() : a.getAddressLine(0);
            if (name != null) {
                pois.add(new PoiItem(null, null, name, null));
            }
        }
        Address first = addresses.get(0);
        return new RegeocodeAddress(orEmpty(first.getAddressLine(0)), orEmpty(first.getLocality()),
                orEmpty(first.getSubLocality()), pois);
    }

    private static RegeocodeAddress pointAddress(LatLonPoint point) {
        String name = String.format(Locale.US, "%.5f, %.5f", point.getLatitude(), point.getLongitude());
        return new RegeocodeAddress(name, "", "", Collections.singletonList(new PoiItem(null, point, name, null)));
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public interface OnGeocodeSearchListener {
        void onRegeocodeSearched(RegeocodeResult result, int rCode);

        void onGeocodeSearched(GeocodeResult result, int rCode);
    }
}

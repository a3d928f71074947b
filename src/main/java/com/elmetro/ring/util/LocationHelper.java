/*
 * Wraps one AMap location client that starts high-accuracy location as soon as the helper is
 * built. The helper is itself the client's listener and forwards each successful fix to a single
 * callback. stopLocation stops and destroys the client, and nothing here starts it again.
 */
package com.elmetro.ring.util;

import android.app.Activity;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;

/**
 * 创建即开始高精度定位，每次成功定位回调 MyLocationListener，直到 stopLocation
 */
public class LocationHelper implements AMapLocationListener {

    public interface MyLocationListener {
        void onLocated(AMapLocation location);
    }

    private final AMapLocationClient client;
    private MyLocationListener callback;

    public LocationHelper(Activity activity) {
        client = new AMapLocationClient(activity);
        AMapLocationClientOption option = new AMapLocationClientOption();
        option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
        client.setLocationOption(option);
        client.setLocationListener(this);
        client.startLocation();
    }

    public void setCallback(MyLocationListener callback) {
        this.callback = callback;
    }

    public void stopLocation() {
        client.stopLocation();
        client.onDestroy();
    }

    @Override
    public void onLocationChanged(AMapLocation location) {
        // Fixes with a non-zero error code are dropped, and so are any that arrive before
        // setCallback.
        if (location != null && location.getErrorCode() == 0 && callback != null) {
            callback.onLocated(location);
        }
    }
}

/*
 * Stand-in for the Tencent IM SDK's TIMConnListener (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 * Told when the connection to the cloud comes and goes.
 */
package com.tencent.imsdk;

public interface TIMConnListener {
    void onConnected();

    void onDisconnected(int code, String desc);

    void onWifiNeedAuth(String name);
}

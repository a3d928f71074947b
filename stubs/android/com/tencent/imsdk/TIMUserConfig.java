/*
 * Stand-in for the Tencent IM SDK's TIMUserConfig (com.tencent.imsdk), which this build cannot use
 * (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * The listeners of one login, given to TIMManager.setUserConfig before login.
 */
package com.tencent.imsdk;

public class TIMUserConfig {

    TIMUserStatusListener userStatusListener;
    TIMConnListener connectionListener;
    TIMRefreshListener refreshListener;

    public TIMUserConfig setUserStatusListener(TIMUserStatusListener listener) {
        userStatusListener = listener;
        return this;
    }

    public TIMUserConfig setConnectionListener(TIMConnListener listener) {
        connectionListener = listener;
        return this;
    }

    public TIMUserConfig setRefreshListener(TIMRefreshListener listener) {
        refreshListener = listener;
        return this;
    }
}

/*
 * Stand-in for the Tencent IM SDK's TIMSdkConfig (com.tencent.imsdk), which this build cannot use
 * (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * The app's id on the cloud, given to TIMManager.init.
 */
package com.tencent.imsdk;

public class TIMSdkConfig {

    final int sdkAppId;

    public TIMSdkConfig(int sdkAppId) {
        this.sdkAppId = sdkAppId;
    }
}

/*
 * Initialises the IM SDK with the SDKAppID held in TIMUtil; the private constructor leaves only
 * the static start method.
 */
package com.tencent.qcloud.timchat.business;

import android.content.Context;

import com.tencent.imsdk.TIMManager;
import com.tencent.imsdk.TIMSdkConfig;
import com.tencent.qcloud.timchat.utils.TIMUtil;

/**
 * 初始化 IM SDK
 */
public class InitBusiness {

    private InitBusiness() {
    }

    public static void start(Context context) {
        TIMManager.getInstance().init(context, new TIMSdkConfig(TIMUtil.sdkAppID));
    }
}

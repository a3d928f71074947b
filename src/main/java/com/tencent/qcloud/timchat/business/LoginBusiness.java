/*
 * Static wrappers that log the IM user in and out through TIMManager, with each outcome reported
 * to the caller's TIMCallBack.
 */
package com.tencent.qcloud.timchat.business;

import com.tencent.imsdk.TIMCallBack;
import com.tencent.imsdk.TIMManager;

/**
 * 登录、登出 IM
 */
public class LoginBusiness {

    private LoginBusiness() {
    }

    public static void loginIm(String identify, String userSig, TIMCallBack callBack) {
        // A null identify or userSig returns at once without calling login, so the callback is
        // never invoked in that case.
        if (identify == null || userSig == null) return;
        TIMManager.getInstance().login(identify, userSig, callBack);
    }

    public static void logout(TIMCallBack callback) {
        TIMManager.getInstance().logout(callback);
    }
}

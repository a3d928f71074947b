/*
 * Stand-in for UMeng's UMShareConfig (com.umeng.socialize): whether a profile request authorizes
 * first (the callers set it as the property isNeedAuthOnGetUserInfo).
 */
package com.umeng.socialize;

public class UMShareConfig {

    private boolean needAuthOnGetUserInfo;

    public boolean isNeedAuthOnGetUserInfo() {
        return needAuthOnGetUserInfo;
    }

    public void setNeedAuthOnGetUserInfo(boolean needAuthOnGetUserInfo) {
        this.needAuthOnGetUserInfo = needAuthOnGetUserInfo;
    }
}

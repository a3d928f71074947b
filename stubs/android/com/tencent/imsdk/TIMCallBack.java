/*
 * Stand-in for the Tencent IM SDK's TIMCallBack (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 * The answer to a request that returns nothing.
 */
package com.tencent.imsdk;

public interface TIMCallBack {
    void onError(int code, String desc);

    void onSuccess();
}

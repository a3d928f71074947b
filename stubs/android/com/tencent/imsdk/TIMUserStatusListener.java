/*
 * Stand-in for the Tencent IM SDK's TIMUserStatusListener (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 * Told when this login is ended by the cloud: the same identifier logged in elsewhere, or the
 * user sig expired.
 */
package com.tencent.imsdk;

public interface TIMUserStatusListener {
    void onForceOffline();

    void onUserSigExpired();
}

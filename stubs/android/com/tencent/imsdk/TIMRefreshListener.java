/*
 * Stand-in for the Tencent IM SDK's TIMRefreshListener (com.tencent.imsdk), which this build
 * cannot use (its cloud service can't be had here); see TIMManager for the in-process cloud.
 * Told when the conversations were brought up to date after login.
 */
package com.tencent.imsdk;

import java.util.List;

public interface TIMRefreshListener {
    void onRefresh();

    void onRefreshConversation(List<TIMConversation> conversations);
}

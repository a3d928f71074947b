/*
 * Stand-in for the Tencent IM SDK's TIMConversationType (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 */
package com.tencent.imsdk;

public enum TIMConversationType {
    C2C
}

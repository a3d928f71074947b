/*
 * Stand-in for the Tencent IM SDK's TIMElemType (com.tencent.imsdk), which this build cannot use (its
 * cloud service can't be had here); see TIMManager for the in-process cloud.
 * The kinds of message element the app handles.
 */
package com.tencent.imsdk;

public enum TIMElemType {
    Text, Image, Custom, Location, GroupTips, Video
}

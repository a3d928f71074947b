package com.tencent.qcloud.timchat.utils;

/**
 * IM 应用配置
 */
public class TIMUtil {

    //IM 应用的 SDKAppID（签名由服务端按此 ID 生成）
    public static int sdkAppID = 1400000000;
}

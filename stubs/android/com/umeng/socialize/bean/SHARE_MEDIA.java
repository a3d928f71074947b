/*
 * Stand-in for UMeng's SHARE_MEDIA (com.umeng.socialize.bean), which no registry serves: the share
 * and sign-in platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
    SINA, QZONE, QQ, WEIXIN, WEIXIN_CIRCLE, WEIXIN_FAVORITE, DOUBAN
}

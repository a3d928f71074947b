/*
 * Holds the logged-in IM user's id, user signature and signature expiry as strings for the whole
 * process. There is one shared instance, created when the class loads, and its fields stay null
 * until they are set.
 */
package com.tencent.qcloud.timchat.model;

/**
 * 当前 IM 登录用户的标识与签名
 */
public class UserInfo {

    private String id;
    private String userSig;
    private String userSigExpire;

    /**
     * Created eagerly, so getInstance never returns null.
     */
    private static UserInfo ourInstance = new UserInfo();

    public static UserInfo getInstance() {
        return ourInstance;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUserSig() {
        return userSig;
    }

    public void setUserSig(String userSig) {
        this.userSig = userSig;
    }

    public String getUserSigExpire() {
        return userSigExpire;
    }

    public void setUserSigExpire(String userSigExpire) {
        this.userSigExpire = userSigExpire;
    }
}

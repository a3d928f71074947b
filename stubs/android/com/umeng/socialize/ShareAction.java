/*
 * Stand-in for UMeng's ShareAction (com.umeng.socialize): one share, built with platform, text and
 * media. There is no platform app here: share() writes what is shared to the log (tag
 * "UMShareAPI") and reports the share as done to the callback (see UMShareAPI).
 */
package com.umeng.socialize;

import android.app.Activity;
import android.util.Log;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

public class ShareAction {

    private final Activity activity;
    private SHARE_MEDIA platform;
    private UMShareListener callback;
    private String text;
    private Object media;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction setCallback(UMShareListener callback) {
        this.callback = callback;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        media = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        media = web;
        return this;
    }

    public void share() {
        final SHARE_MEDIA to = platform;
        final UMShareListener listener = callback;
        Log.i("UMShareAPI", "share to " + to + ": text=" + text + ", media=" + media);
        UMShareAPI.get(activity).answer(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onStart(to);
                    listener.onResult(to);
                }
            }
        });
    }
}

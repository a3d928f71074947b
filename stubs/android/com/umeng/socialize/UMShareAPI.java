/*
 * Stand-in for UMeng's UMShareAPI (com.umeng.socialize), which no registry serves: share and
 * third-party sign-in. There is no platform app here. An authorization is kept per platform in
 * this stand-in's preferences ("umeng_socialize_stand_in"); the profile answered is this device's
 * account on the platform, with the fields the callers read: uid, name, gender, iconurl.
 * Answers reach the listener on the main thread, or at once from onActivityResult (where the
 * platform's answer would arrive); release() drops those not yet given.
 */
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UMShareAPI {

    private static final int STATUS_OK = 200;
    private static UMShareAPI instance;

    private Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Runnable> pending = new ArrayList<>();
    private UMShareConfig config = new UMShareConfig();

    private UMShareAPI() {
    }

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        instance.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        return instance;
    }

    public void setShareConfig(UMShareConfig config) {
        this.config = config;
    }

    public boolean isAuthorize(Activity activity, SHARE_MEDIA platform) {
        return prefs().contains(platform.name());
    }

    public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        final Map<String, String> data = authorize(platform);
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, STATUS_OK, data);
            }
        });
    }

    public void getPlatformInfo(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        if (config.isNeedAuthOnGetUserInfo() || !isAuthorize(activity, platform)) {
            authorize(platform);
        }
        final String uid = prefs().getString(platform.name(), "");
        final Map<String, String> profile = new HashMap<>();
        profile.put("uid", uid);
        profile.put("name", platform.name() + "用户" + uid.substring(uid.length() - 4));
        profile.put("gender", "男");
        profile.put("iconurl", "");
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, STATUS_OK, profile);
            }
        });
    }

    public void deleteOauth(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
        listener.onStart(platform);
        prefs().edit().remove(platform.name()).apply();
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(platform, STATUS_OK, new HashMap<String, String>());
            }
        });
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        runPending();
    }

    public void release() {
        synchronized (pending) {
            pending.clear();
        }
    }

    void answer(Runnable answer) {
        synchronized (pending) {
            pending.add(answer);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                runPending();
            }
        });
    }

    private void runPending() {
        List<Runnable> due;
        synchronized (pending) {
            due = new ArrayList<>(pending);
            pending.clear();
        }
        for (Runnable r : due) {
            r.run();
        }
    }

    /** This device's account on the platform: a uid that stays the same for the device. */
    private Map<String, String> authorize(SHARE_MEDIA platform) {
        String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String uid = platform.name().toLowerCase() + Integer.toHexString((platform.name() + device).hashCode() | 0x10000);
        prefs().edit().putString(platform.name(), uid).apply();
        Map<String, String> data = new HashMap<>();
        data.put("uid", uid);
        return data;
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences("umeng_socialize_stand_in", Context.MODE_PRIVATE);
    }
}

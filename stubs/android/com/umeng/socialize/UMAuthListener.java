/*
 * Stand-in for UMeng's UMAuthListener (com.umeng.socialize): the outcome of an authorization,
 * profile request or de-authorization. On completion the callers read the int as a status,
 * 200 for success, which is what this stand-in answers.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

public interface UMAuthListener {
    void onStart(SHARE_MEDIA platform);

    void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

    void onError(SHARE_MEDIA platform, int action, Throwable t);

    void onCancel(SHARE_MEDIA platform, int action);
}

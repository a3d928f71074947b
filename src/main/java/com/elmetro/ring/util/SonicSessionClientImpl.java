/*
 * Holds the X5WebView and the optional POST request that loadUrl uses when the Sonic session asks
 * for a page. The setters only take effect if called before that.
 */
package com.elmetro.ring.util;

import android.os.Bundle;
import android.text.TextUtils;

import com.elmetro.ring.view.X5WebView;
import com.tencent.sonic.sdk.SonicSessionClient;

/**
 * Sonic 会话与 X5WebView 之间的桥：会话就绪时，有 POST 地址且非直接加载则提交表单（换取网页登录态），否则直接打开页面
 */
public class SonicSessionClientImpl extends SonicSessionClient {

    private X5WebView webView;
    private String postData = "";
    private String postUrl = "";
    private boolean directLoad = true;

    public void setWebView(X5WebView webView) {
        this.webView = webView;
    }

    public void setPostData(String postData) {
        this.postData = postData;
    }

    public void setPostUrl(String postUrl) {
        this.postUrl = postUrl;
    }

    public void setDirectLoad(boolean directLoad) {
        this.directLoad = directLoad;
    }

    @Override
    public void loadUrl(String url, Bundle extraData) {
        if (webView == null) return;
        // Both conditions are needed. With directLoad at its default of true, or with no postUrl,
        // the plain url opens and postData is ignored.
        if (!directLoad && !TextUtils.isEmpty(postUrl)) {
            webView.postUrl(postUrl, postData.getBytes());
        } else {
            webView.loadUrl(url);
        }
    }
}

/*
 * Returns a view ready for loadUrl. The caller's lambdas are captured by the view's clients, so
 * they live as long as the view.
 */
package com.elmetro.ring.util

import android.app.Activity
import com.elmetro.ring.view.X5WebView
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient

/**
 * 创建商城等页面使用的 X5 网页视图：页内链接在本视图打开，进度、定位授权请求与页面加载完成交给调用方
 */
object X5WebViewUtil {

    fun createWebView(activity: Activity?,
                      onProgress: (WebView, Int) -> Unit,
                      onGeolocation: (String, GeolocationPermissionsCallback) -> Unit,
                      onPageFinished: () -> Unit): X5WebView {
        val webView = X5WebView(activity, null)
        webView.settings.run {
            allowFileAccess = true
            useWideViewPort = true
            // Wide viewport plus overview mode lays pages out at their viewport width and zooms
            // out to fit the screen.
            loadWithOverviewMode = true
            setSupportZoom(false)
            setGeolocationEnabled(true)
            setAppCacheEnabled(true)
            // LOAD_DEFAULT uses cached content while it is valid and otherwise fetches from the
            // network.
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String?): Boolean {
                // Null or empty URLs fall back to default handling. Any other link loads in this
                // same view, and returning true stops it from being handed elsewhere.
                if (url.isNullOrEmpty()) return false
                view.loadUrl(url)
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                onPageFinished()
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                onProgress(view, newProgress)
                super.onProgressChanged(view, newProgress)
            }

            override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissionsCallback) {
                // The caller must answer through callback.invoke, or the page's location request
                // stays pending.
                onGeolocation(origin, callback)
            }
        }
        return webView
    }
}

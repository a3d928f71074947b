/*
 * Hosts a web view, created only when needed, that shows the mobile site and keeps its session in
 * step with the app's login state. start() marks the fragment loaded, reads the URL and posts
 * initWebView() a few milliseconds later. initWebView() builds the view with progress and
 * geolocation callbacks, attaches it, and calls loadPage(). loadPage() resets cookies, then either
 * posts the user's token to an exchange endpoint with the page as the forward target or loads the
 * page directly; EventBus login and logout events run it again. onDestroyView() tears the view
 * down and clears loaded so that start() can build it again.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.PlatformUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.X5WebViewUtil
import com.elmetro.ring.view.X5WebView
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.sdk.CookieManager
import com.tencent.smtt.sdk.CookieSyncManager
import kotlinx.android.synthetic.main.main_mall_fragment.*

import org.apache.http.util.EncodingUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MallFragment : Fragment() {

    /**
     * Null until initWebView runs and null again after onDestroyView; loadPage checks it before
     * using it.
     */
    private var webView: X5WebView? = null
    /**
     * Set by the geolocation callback so that a later permission grant can answer the same
     * request, together with the origin kept in geoOrigin.
     */
    private var geoCallback: GeolocationPermissionsCallback? = null
    /**
     * Stops start() from building a second web view; onDestroyView resets it.
     */
    private var loaded = false
    private var url: String = ""
    private var geoOrigin: String = ""

    companion object {

        fun newInstance(): MallFragment {
            val fragment = MallFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Registered here and unregistered only in onDestroy, so login and logout events still
        // arrive while the view is gone; loadPage then does nothing because webView is null.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.main_mall_fragment, null)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        if (PlatformUtil.isAtLeastMarshmallow()) {
            web_container_layout.setPadding(0, AppUtil.getStatusBarHeight(), 0, 0)
        }
    }

    fun start() {
        if (!loaded) {
            loaded = true
            url = AppUtil.getMobileUrl()
            // Creation of the web view is posted to the layout's message queue with a 10 ms delay
            // instead of running inside start().
            webview_layout.postDelayed({
                initWebView()
            }, 10)

            webview_layout.setFocusable(false)
        }
    }

    private fun initWebView() {
        web_progress.setMax(100)
        // The first callback copies load progress (0–100) into the bar. It hides the bar at 100
        // and shows it again for any lower value; the null check covers callbacks that arrive
        // after the view is gone.
        webView = X5WebViewUtil.createWebView(activity, { view, i ->
            if (web_progress != null) {
                web_progress.setProgress(i)
                if (i == 100) {
                    web_progress.setVisibility(View.GONE)
                } else {
                    if (!web_progress.isShown())
                        web_progress.setVisibility(View.VISIBLE)
                }
            }
        }, { origin, callback ->
            geoCallback = callback
            geoOrigin = origin
            // Below M the request is granted at once. On M and later it is granted at once only
            // when PermissionUtil.requestLocation returns true; otherwise the answer waits for
            // onRequestPermissionsResult.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                if (PermissionUtil.requestLocation(activity!!)) {
                    geoCallback?.invoke(origin, true, false)
                }
            } else {
                geoCallback?.invoke(origin, true, false)
            }
        }, {
        })


        // Reserves the tab bar's height at the bottom of the page.
        webView!!.setPadding(0, 0, 0, resources.getDimensionPixelSize(R.dimen.tab_bar_size))
        webview_layout.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT))

        loadPage()
    }

    fun loadPage() {
        // Does nothing until start() has run, the web view exists and the URL is non-empty.
        if (loaded && webView != null && !TextUtils.isEmpty(url)) {
            //初始化cookie
            CookieSyncManager.createInstance(context)
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptCookie(true)

            // A logged-out user gets an empty cookie store, so cookies from an earlier session are
            // not sent.
            if (!UserUtil.isLoggedIn) {
                CookieManager.getInstance().removeAllCookie()
            }

            // The from_app marker is set after any clearing, so both branches below carry it.
            cookieManager.setCookie(url, "from_app=1")
            CookieSyncManager.getInstance().sync()

            // Example: with page URL u and token t, the body is logintoken=t&forward=u, posted to
            // the default API base plus user/exchange/token/ after RetrofitApi.buildUrl handles
            // it.
            if (UserUtil.isLoggedIn) {
                val url2 = AppUtil.getDefaultApiUrl() + "user/exchange/token/"
                val buildUrl = RetrofitApi.getInstance().buildUrl(url2)

                val str_post = "logintoken=" + UserUtil.getUserToken() + "&forward=" + url
                webView!!.postUrl(buildUrl, EncodingUtils.getBytes(str_post, "base64"))
            } else {
                webView!!.loadUrl(url)
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // Running loadPage again after login switches to the token exchange; after logout it
        // clears cookies and loads the plain URL.
        loadPage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        loadPage()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == PermissionUtil.locationRequestCode) {
            // An empty result array, which Android returns when the request is interrupted, leaves
            // the web callback unanswered; a denial also never calls it.
            if (grantResults.size != 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    geoCallback?.invoke(geoOrigin, true, false)
                }
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // Removes the web view from its parent before destroy(); clearing loaded lets a later
        // start() build a fresh view in the new view hierarchy.
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
        loaded = false
        super.onDestroyView()
    }
}

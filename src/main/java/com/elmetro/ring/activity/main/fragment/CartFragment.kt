/*
 * Shows the shop's cart page in an embedded X5 web view and switches it between a not-logged-in
 * overlay and a token-authenticated cart. Setup runs on a short delay after onActivityCreated and
 * builds the web view, its clients and settings, then calls updateLoginView. Login and logout
 * events from EventBus re-run that check, which either shows the overlay or posts the user token
 * so the cart loads signed in. The fragment is subscribed from onCreate to onDestroy, which
 * outlives the web view that onDestroyView releases and nulls.
 */
package com.elmetro.ring.activity.main.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.openLoginFromFragment
import com.elmetro.ring.activity.main.base.openWebFromFragment
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.WebViewEvent
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.view.X5WebView
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import kotlinx.android.synthetic.main.main_cart_fragment.*
import org.apache.http.util.EncodingUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class CartFragment : Fragment() {
    /**
     * Null until setupWebView runs and again after onDestroyView; updateLoginView checks this
     * before touching the page.
     */
    private var webView: X5WebView? = null
    /**
     * Cart address used three ways: pages equal to it load in place, it is Base64-encoded as the
     * forward target of the token post, and its scheme and authority become the base URL for
     * WebViewEvent content.
     */
    private var url: String = "https://m.shop.example/cart"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Paired with the unregister in onDestroy, so events can still arrive after the view is
        // gone.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? = inflater.inflate(R.layout.main_cart_fragment, null)

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        scheduleWebViewSetup()
    }

    fun scheduleWebViewSetup() {
        // The setup runs from the layout's message queue 10 ms later, not inside
        // onActivityCreated; each call adds another X5WebView to webview_layout.
        webview_layout!!.postDelayed({
            setupWebView()
        }, 10)
    }

    private fun setupWebView() {
        pb!!.max = 100
        webView = X5WebView(activity, null)
        webview_layout!!.addView(webView, android.widget.FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ))

        webView!!.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(webView: WebView?, s: String?): Boolean {
                var result: Boolean;
                // Dial links open the dialer and return true so the page does not navigate; empty
                // or cart URLs return false and load here.
                if (s!!.indexOf("tel:") != -1) {
                    result = true
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(s)
                    startActivity(intent)
                } else if (s.isEmpty()) {
                    result = false;
                } else if (s == url) {
                    result = false;
                } else {
                    // Any other link, such as a product page, opens in a separate web screen while
                    // this view stays on the cart.
                    result = true;
                    openWebFromFragment(activity!!, "Jewel Shop", s)
                }

                return result
            }

            override fun onPageFinished(webView: WebView?, s: String?) {
                super.onPageFinished(webView, s)
            }

        }

        webView!!.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(webView: WebView?, s: String?) {}

            override fun onProgressChanged(webView: WebView?, newProgress: Int) {
                pb!!.progress = newProgress
                // The bar is hidden at 100 and shown again by the first lower value when a new
                // load starts.
                if (newProgress == 100) {
                    pb!!.visibility = View.GONE
                } else {
                    if (!pb!!.isShown) {
                        pb!!.visibility = View.VISIBLE
                    }
                }
                super.onProgressChanged(webView, newProgress)
            }

            override fun onJsConfirm(webView: WebView?, s: String?, s1: String?, jsResult: JsResult?): Boolean {
                return super.onJsConfirm(webView, s, s1, jsResult)
            }

            override fun onJsAlert(webView: WebView?, s: String?, s1: String?, jsResult: JsResult?): Boolean {
                DringUtil.showWarning(context, s1 ?: "")
                // Returning true after cancel suppresses the web view's own alert dialog; the
                // message shows only through DringUtil.
                jsResult!!.cancel()
                return true
            }

        }

        webView!!.settings
            .run {
                allowFileAccess = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                setSupportZoom(true)
                builtInZoomControls = false
                useWideViewPort = true
                setSupportMultipleWindows(false)
                setAppCacheEnabled(true)
                setDomStorageEnabled(true)
                setJavaScriptEnabled(true)
                setGeolocationEnabled(true)
                setAppCacheMaxSize(java.lang.Long.MAX_VALUE)
                // Mode 0 is Context.MODE_PRIVATE, so these cache, database and geolocation folders
                // live in the app's private data.
                setAppCachePath(activity!!.getDir("appcache", 0).path)
                setDatabasePath(activity!!.getDir("databases", 0).path)
                setGeolocationDatabasePath(activity!!.getDir("geolocation", 0).path)
                setPluginState(WebSettings.PluginState.ON_DEMAND)
            }

        // createInstance must run before getInstance.
        CookieSyncManager.createInstance(activity)
        CookieSyncManager.getInstance().sync()

        updateLoginView()
    }

    private fun updateLoginView() {
        // Login events that arrive before the delayed setup or after onDestroyView do nothing
        // here.
        if (view == null || webView == null) return
        if (!url.isNullOrEmpty()) {
            Logger.logMessage("web view load url .......... $url")
            if (!UserUtil.isLoggedIn()) {
                not_login_layout.visibility = View.VISIBLE
            } else {
                not_login_layout.visibility = View.GONE
                postCartWithToken()
            }

            // Rebinds the overlay's click on every call.
            not_login_layout.bindNoDoubleClick {
                openLoginFromFragment(activity!!)
            }
        }
    }

    fun postCartWithToken() {
        // The token exchange address is built from the default API base, so the request goes there
        // instead of to the cart page.
        val baseUrl = RetrofitApi.instance.buildUrl(AppUtil.defaultApiUrl + "user/exchange/token/baseurl/")

        // Form body is logintoken=<token>&forward=<Base64 of url>; Base64.DEFAULT ends the encoded
        // value with a line break. Callers must have webView set, as updateLoginView ensures.
        webView!!.postUrl(baseUrl, EncodingUtils.getBytes("logintoken=" + UserUtil.getUserToken() + "&forward=" +
                Base64.encodeToString(url.toByteArray(), Base64.DEFAULT), "base64"))
    }

    companion object {
        fun newInstance(): CartFragment {
            // The arguments bundle is empty; nothing in the fragment reads it.
            val args = Bundle()
            val fragment = CartFragment()
            fragment.arguments = args
            return fragment
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        updateLoginView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutEvent) {
        updateLoginView()
    }

    // Shows the event's HTML content under the cart page's origin
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: WebViewEvent?) {
        if (event != null && !event.url.isNullOrEmpty() && !url.isNullOrEmpty()) {
            val uri = Uri.parse(url)
            webView?.loadDataWithBaseURL(
                    uri.scheme + "://" + uri.authority,
                    event.url,
                    "text/html",
                    "utf-8",
                    null)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onDestroyView() {
        // Detaching from the parent before destroy keeps the layout from holding a destroyed view.
        webView?.let {
            (it.parent as? ViewGroup)?.removeView(it)
            it.destroy()
        }
        webView = null
        super.onDestroyView()
    }
}

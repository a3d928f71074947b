/*
 * Hosts one web page inside an activity and ties it to the app's native screens. initView reads
 * the launch options from the intent and then schedules initWebView, which builds the web view,
 * installs its clients and the "drz" script bridge, and loads the page. The page is loaded either
 * directly or through a login-token exchange post, and goes through a Sonic session when initSonic
 * created one. The url field is filled from the intent only in initSonic, so initSonic (or an
 * outside assignment of url) must run before the delayed initWebView. Navigation callbacks keep
 * lastUrl and pageUrl current: lastUrl decides how back presses are handled, and pageUrl limits
 * the bridge to the app's own hosts.
 */
package com.elmetro.ring.activity.main.presenter

import android.annotation.TargetApi
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.widget.FrameLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.community.CommPostActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.event.RoseCastleEvent
import com.elmetro.ring.activity.main.view.X5View
import com.elmetro.ring.activity.memor.MemorListActivity
import com.elmetro.ring.activity.personal.BindInvitationActivity
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.BitmapUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.SonicRuntimeImpl
import com.elmetro.ring.util.SonicSessionClientImpl
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.DropdownConditionPopu
import com.elmetro.ring.view.X5WebView
import com.dratadex.drz.okhttp.GsonObject
import com.dratadex.ushare.ShareHandle
import com.google.gson.JsonParser
import com.hannesdorfmann.mosby.mvp.MvpBasePresenter
import com.tencent.smtt.export.external.interfaces.GeolocationPermissionsCallback
import com.tencent.smtt.export.external.interfaces.IX5WebChromeClient
import com.tencent.smtt.export.external.interfaces.JsResult
import com.tencent.smtt.export.external.interfaces.WebResourceRequest
import com.tencent.smtt.export.external.interfaces.WebResourceResponse
import com.tencent.smtt.sdk.CookieSyncManager
import com.tencent.smtt.sdk.ValueCallback
import com.tencent.smtt.sdk.WebChromeClient
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import com.tencent.smtt.sdk.WebViewClient
import com.tencent.sonic.sdk.SonicConfig
import com.tencent.sonic.sdk.SonicEngine
import com.tencent.sonic.sdk.SonicSession
import com.tencent.sonic.sdk.SonicSessionConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.io.File
import org.apache.http.util.EncodingUtils

/**
 * The activity and intent passed in are kept for the presenter's whole life. The attached X5View
 * may be null, so every view call goes through a safe call.
 */
class X5Presenter(act: Activity, intent: Intent) : MvpBasePresenter<X5View>() {

    /**
     * webview
     */
    var webView: X5WebView? = null
    /**
     * Launch flag from the intent. "elmetro_ring_mall" shows a close icon in the title and makes
     * goBack finish the screen instead of walking the page history.
     */
    var flag = ""
    var useWebTitle = false// 使用网页标题作为本站标题
    var title = "DR族"
    /**
     * The address to load. loadUrl does nothing while this is empty.
     */
    var url = ""
    /**
     * 记录最后打开的网页地址
     */
    var lastUrl = ""
    /**
     * The address of the page shown, read by the script bridge on its own thread.
     */
    @Volatile
    private var pageUrl = ""
    /**
     * 分享数据
     */
    var shareEnabled = false
    /**
     * Replaced by the intent's "shareInfo" extra in initView, or by data from the page in
     * shareWithApp. share() reads it when the user shares.
     */
    var shareInfo = ShareInfo()
    /**
     *  图片选择器
     */
    var uploadCallback: ValueCallback<Uri>? = null
    /**
     * openFileChooser fills uploadCallback and onShowFileChooser fills this one.
     * onFileChooserResult or clearUploadCallbacks later answers whichever is pending and clears
     * it.
     */
    var uploadCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * 定位
     */
    var geolocationCallback: GeolocationPermissionsCallback? = null
    /**
     * Stored together with geolocationCallback when a page asks for location, so the prompt can
     * still be answered after the permission request returns.
     */
    var geolocationOrigin = ""
    var conditionPopu: DropdownConditionPopu? = null
    var activity: Activity? = act
    var intent: Intent? = intent
    /**
     * A Handler created with no looper binds to the thread that builds the presenter. The bridge
     * posts its UI work here to get back onto that thread.
     */
    private val handler = Handler()


    /**
     * app 能否响应backAction
     */
    private var backActionEnabled = false

    /**
     * The request code that openPicker passes to startActivityForResult. It is readable from
     * outside, but only this class can set it.
     */
    var fileChooserRequestCode = 0
        private set

    /**
     * Reads the optional extras, and each one keeps its default when it is absent. For example, a
     * title of "none" hides the loading indicator. The web view itself is built later, so webView
     * stays null until the posted task runs.
     */
    fun initView(containLayout: FrameLayout) {
        if (intent!!.hasExtra("useWebTitle")) {
            useWebTitle = intent!!.getBooleanExtra("useWebTitle", false)
        }
        if (intent!!.hasExtra("flag")) {
            flag = intent!!.getStringExtra("flag")
        }
        if (intent!!.hasExtra("title")) {
            title = intent!!.getStringExtra("title")
        }
        view?.showMessage(title)
        // These same two conditions make goBack finish the screen rather than step back through
        // the page history.
        if ("elmetro_ring_mall" == flag || intent!!.hasExtra("rose_castle_other")) {
            view?.setTitleVisibility(R.drawable.ic_action_close)
        }
        if ("none" == title) {
            view?.hideLoading()
        }
        if (intent!!.hasExtra("share")) {
            if (intent!!.getBooleanExtra("share", false)) {
                shareEnabled = true
            }
        }
        if (shareEnabled) {
            view?.showRightBtn(R.drawable.ic_action_share)
        }
        if (intent!!.hasExtra("shareInfo")) {
            shareInfo = intent!!.getParcelableExtra<ShareInfo>("shareInfo")
            view?.initShareLitener()
        }
        // The 10 ms delay lets the current message, such as the layout pass, finish first. Any
        // method that uses webView!! before this task runs would throw.
        handler.postDelayed({ initWebView(containLayout) }, 10)
    }

    /**
     * The web view is stopped before it is destroyed, and then the Sonic session is released.
     */
    fun onDestroy() {
        if (null != webView) {
            webView!!.stopLoading()
            webView!!.destroy()
        }
        destroySonic()
    }

    /**
     * When the user is logged in and the launch intent did not opt out, the page is reached
     * through a form post to the token exchange endpoint. That post carries logintoken and
     * forward, which is the target address in Base64. For example, the url "ab" gives forward=YWI=
     * followed by a line break, because Base64.DEFAULT wraps its output. Otherwise the address is
     * loaded directly.
     */
    fun loadUrl() {
        Logger.log("webview load url: $url")
        if (!TextUtils.isEmpty(url)) {
            if (UserUtil.isLoggedIn() && !intent!!.hasExtra("do_not_exchange_login")) {
                val uploadUrl = RetrofitApi.getInstance().buildUrl(AppUtil.getDefaultApiUrl() + "user/exchange/token/baseurl/")
                val postData = "logintoken=" + UserUtil.getUserToken() + "&forward=" +
                        Base64.encodeToString(url.toByteArray(Charsets.UTF_8), Base64.DEFAULT)
                // With a Sonic client, the post data and the web view are handed to the client,
                // and clientReady lets the session start loading. directLoad is false because the
                // page comes from the post, not from url.
                sonicClient?.let {
                    it.setPostData(postData)
                    it.setPostUrl(uploadUrl)
                    it.setDirectLoad(false)
                    it.setWebView(webView!!)
                    it.clientReady()
                } ?: run {
                    // Without a Sonic client, the web view posts the same body itself.
                    webView!!.postUrl(uploadUrl, EncodingUtils.getBytes(postData, "base64"))
                }
            } else {
                sonicClient?.let {
                    it.setWebView(webView!!)
                    it.clientReady()
                } ?: run {
                    webView!!.loadUrl(url)
                }
            }
            // Both addresses are set before any page callback arrives, so the bridge check and the
            // back-action test already see the requested address. onPageStarted later overwrites
            // pageUrl with the address actually being loaded.
            lastUrl = url
            pageUrl = url
            checkBackAction()
        }
    }

    /**
     * Whether the page shown is on one of the app's own hosts; the script bridge acts only for those.
     */
    private fun isOwnPage() = Uri.parse(pageUrl).host in listOf(AppUtil.activityBaseUrl, AppUtil.defaultApiUrl, AppUtil.communityUrl,
        AppUtil.mobileUrl, AppUtil.homeUrl).map { Uri.parse(it).host }

    /**
     * 匹配网页，判断是否使用webview按键处理
     */
    private fun checkBackAction() {
        // A plain substring test anywhere in the address, including the query. For example,
        // ".../page?rose_castle_back_action=1" turns it on, and any later address without the
        // marker turns it off again.
        this.backActionEnabled = lastUrl.contains("rose_castle_back_action")
    }

    /**
     * Registered as "drz" in initWebView. Each method returns at once unless isOwnPage holds. All
     * methods except startAppUI and resetBackAction post their work to handler instead of running
     * on the bridge thread.
     */
    @Suppress("unused")
    inner class DringScriptInterface {


        /**
         * 通过 webview 调用，打开一个 x5webview
         *
         * @param flag  标识符
         * @param title 标题
         * @param url   地址
         */
        @android.webkit.JavascriptInterface
        fun startAppUI(flag: String, title: String, url: String) {
            // Chooses the target screen from the flag. "rose_castle_bind" opens the bind screen,
            // "rose_castle_memory_day" opens the anniversary list, and any other flag opens
            // another web screen. Every target receives the flag, title and url extras.
            if (!isOwnPage()) return
            val targetCls: Class<*> = if ("rose_castle_bind" == flag) {// 绑定页面
                BindInvitationActivity::class.java
            } else if ("rose_castle_memory_day" == flag) {// 纪念日列表
                MemorListActivity::class.java
            } else {
                X5WebViewActivity::class.java
            }
            val webIntent = Intent(activity!!, targetCls)
                .putExtra("flag", flag)
                .putExtra("title", title)
                .putExtra("url", url)
            // With this extra, the new web screen shows a close icon and finishes on back, as
            // initView and goBack check.
            if ("rose_castle" == flag) {
                webIntent.putExtra("rose_castle_other", true)
            }
            // Always set, so a new web screen skips the token exchange in its loadUrl and loads
            // the address directly.
            webIntent.putExtra("do_not_exchange_login", true)
            AppUtil.openActivityByIntent(activity!!, webIntent)

        }

        /**
         * Runs on the main thread. For "rose_castle_share" with non-empty JSON, it copies title,
         * description, thumbnailUrl and shareUrl into the current shareInfo. For any other input,
         * shareInfo is replaced with the default rose share info. The title argument is not read.
         */
        @android.webkit.JavascriptInterface
        fun shareWithApp(flag: String, title: String = "", share: String = "") {
            if (!isOwnPage()) return
            handler.post {
                if ("rose_castle_share" == flag) {
                    if (share.isNotEmpty()) {
                        try {
                            Logger.logDebug("share ---- $share")
                            // If parsing or a field read throws, the exception is dropped. Fields
                            // already copied keep their new values, and the rest keep their old
                            // ones.
                            val jsonObj = GsonObject(JsonParser().parse(share).asJsonObject)
                            shareInfo.title = jsonObj.getAsString("title")
                            shareInfo.content = jsonObj.getAsString("description")
                            shareInfo.image = jsonObj.getAsString("thumbnailUrl")
                            shareInfo.url = jsonObj.getAsString("shareUrl")
                            // The text for one platform is the description alone, and share()
                            // appends the share address to it.
                            shareInfo.sina = "" + shareInfo.content
                        } catch (e: Exception) {
                        }
                    } else {
                        shareInfo = UserUtil.buildRoseShareInfo()
                    }
                } else {
                    shareInfo = UserUtil.buildRoseShareInfo()
                }
                view?.initShareLitener()
                view?.showLoading()
            }
        }


        /**
         * The page calls this once it has handled a back press that goBack passed to it. The flag
         * is cleared first, and then the screen closes.
         */
        @android.webkit.JavascriptInterface
        fun backAction() {
            if (!isOwnPage()) return
            handler.post {
                backActionEnabled = false
                activity?.finish()
            }
        }

        /**
         * 关闭当前页面，并通知刷新
         */
        @android.webkit.JavascriptInterface
        fun closeRoseRoom() {
            // The refresh event is posted before the activity finishes, so listeners elsewhere can
            // reload. The isFinishing check stops a repeated call from posting the event twice.
            if (!isOwnPage()) return
            handler.post {
                if (!activity!!.isFinishing) {
                    postEvent(
                        RoseCastleEvent(
                            "refresh_rose_castle"
                        )
                    )
                    activity?.finish()
                }
            }
        }


        @android.webkit.JavascriptInterface
        fun unbindAppUser(@Suppress("UNUSED_PARAMETER") flag: String) {
            // The flag argument is ignored, and the unbinding runs only while the activity is
            // still alive.
            if (!isOwnPage()) return
            handler.post {
                if (!activity!!.isFinishing) {
                    UserUtil.unbindUser(activity!!)
                }
            }
        }

        /**
         * Opens the post editor only if checkLogin passes for this activity.
         */
        @JavascriptInterface
        fun startPostUI(@Suppress("UNUSED_PARAMETER") flag: String) {
            if (!isOwnPage()) return
            handler.post {
                if (!activity!!.isFinishing) {
                    if (UserUtil.checkLogin(activity!!)) {
                        AppUtil.openActivityByIntent(
                            activity!!,
                            Intent(
                                activity!!,
                                CommPostActivity::class.java
                            )
                        )
                    }
                }
            }
        }

        /**
         * The flag is cleared right on the bridge thread. goBack then uses normal history handling
         * until navigation to an address with the marker sets it again.
         */
        @android.webkit.JavascriptInterface
        fun resetBackAction() {
            if (!isOwnPage()) return
            this@X5Presenter.backActionEnabled = false
        }
    }

    /**
     * Answers any pending chooser with no file, null for the single-Uri callback or an empty array
     * for the other, so the page is not left waiting.
     */
    fun clearUploadCallbacks() {
        uploadCallback?.onReceiveValue(null)
        uploadCallback = null

        uploadCallbackAboveL?.onReceiveValue(emptyArray<Uri>())
        uploadCallbackAboveL = null
    }

    /**
     * Returns at once when no chooser is pending. Only the first selected path is used.
     */
    fun onFileChooserResult(data: Intent) {
        if (uploadCallback == null && uploadCallbackAboveL == null) {
            return
        }

        val selectList = data.getStringArrayListExtra("selectPhotoList")

        // The image is decoded within the screen's width and height, saved as a "compress" file,
        // and passed on as a file Uri. If the list is empty or decoding returns null, the
        // callbacks stay pending.
        if (selectList.size > 0) {
            val path = selectList.first()
            val maxWidth = AppUtil.getScreenWidth(activity!!)
            val maxHeight = AppUtil.getScreenHeight(activity!!)

            BitmapUtil.decodeBitmapSafe(path, maxWidth, maxHeight)?.let {
                val saveBitmapToFile = BitmapUtil.saveBitmapToFile(it, "compress")
                val result = Uri.fromFile(File(saveBitmapToFile))

                // Only one callback receives the result, uploadCallback being tried first.
                if (uploadCallback != null) {
                    uploadCallback!!.onReceiveValue(result)
                    uploadCallback = null
                } else {
                    uploadCallbackAboveL!!.onReceiveValue(arrayOf(result))
                    uploadCallbackAboveL = null
                }
            }

        }
    }

    /**
     * There are three cases, in order. If the current address carries the back-action marker, the
     * page's own backAction() script is run. Otherwise, outside the mall or rose-castle screens,
     * the page history is walked until it is exhausted and then the screen finishes. The mall and
     * rose-castle screens always finish directly.
     */
    fun goBack() {

        if (backActionEnabled) {
            webView!!.loadUrl("javascript:backAction()")
        } else if ("elmetro_ring_mall" != flag && !intent!!.hasExtra("rose_castle_other")) {
            if (webView!!.canGoBack()) {
                webView!!.goBack()
            } else {
                activity?.finish()
            }
        } else {
            activity?.finish()
        }

    }

    /**
     * The image is chosen in this order: a non-zero imageRes, then the image address, then the
     * default share image string resource. A null imageRes skips straight to the address check.
     */
    fun share(platform: SHARE_MEDIA, shareHandle: ShareHandle) {
        val image = shareInfo.imageRes?.let {
            if (it != 0) {
                UMImage(activity!!, it)
            } else {
                if (!TextUtils.isEmpty(shareInfo.image))
                    UMImage(activity!!, shareInfo.image)
                else
                    UMImage(activity!!, activity!!.resources.getString(R.string.share_image_url_default))
            }
        } ?: run {
            if (!TextUtils.isEmpty(shareInfo.image))
                UMImage(activity!!, shareInfo.image)
            else
                UMImage(activity!!, activity!!.resources.getString(R.string.share_image_url_default))
        }

        // This platform gets plain text, the description plus the share address, with the image
        // attached.
        if (platform == SHARE_MEDIA.SINA) {
            shareHandle.shareAction.withText(shareInfo.sina + UserUtil.buildShareUrl(platform, shareInfo.url)).withMedia(image)
        } else if (platform == SHARE_MEDIA.DOUBAN) {
            // Each value is escaped with Uri.encode. This platform is served by an in-app web
            // screen with no token exchange, and the shareHandle is not used.
            val url = "https://www.douban.com/share/service?href=" + Uri.encode(shareInfo.url) + "&name=" + Uri.encode(shareInfo.content) + "&image=" + Uri.encode(shareInfo.image)
            val intent = Intent(activity!!, X5WebViewActivity::class.java)
                .putExtra("title", "豆瓣分享")
                .putExtra("url", url)
                .putExtra("do_not_exchange_login", true)
            AppUtil.openActivityByIntent(activity!!, intent)
        } else {
            // Every other platform gets a web card with the title, description and thumbnail.
            val web = UMWeb(UserUtil.buildShareUrl(platform, shareInfo.url))
            web.title = shareInfo.title
            web.setThumb(image)
            web.description = shareInfo.content
            shareHandle.shareAction.withMedia(web)
        }
    }

    /**
     * 加载 Intent 中携带的地址
     */
    fun handleNewIntent(uri: Intent?) {
        // Ignored when the intent carries no data or the web view has not been built yet.
        if (uri == null || webView == null || uri.data == null) return
        webView!!.loadUrl(uri.data.toString())
    }


    /**
     * Returns true only when one page-history step was taken. Unlike goBack, it ignores the
     * back-action marker and the flags.
     */
    fun goBackIfPossible(): Boolean {
        if (webView != null && webView!!.canGoBack()) {
            webView!!.goBack()
            return true
        } else {
            return false
        }
    }


    /**
     * 初始化sonic,默认创建
     */
    fun initSonic() {
        // The engine is created once per process; later calls reuse the existing instance.
        if (!SonicEngine.isGetInstanceAllowed()) {
            SonicEngine.createInstance(SonicRuntimeImpl(activity), SonicConfig.Builder().build())
        }
        val builder = SonicSessionConfig.Builder()
        builder.setSupportLocalServer(true)
        // This is the only place url is read from the intent.
        if (intent!!.hasExtra("url")) url = intent!!.getStringExtra("url")
        // create sonic session and run sonic flow
        sonicSession = SonicEngine.getInstance().createSession(url, builder.build())
        sonicClient = SonicSessionClientImpl()
        sonicSession?.bindClient(sonicClient)
    }

    /**
     * 新建WebView
     */
    fun initWebView(containLayout: FrameLayout) {
        // The web view is created with the activity as its context, and the -1 values make it fill
        // the container in both directions.
        webView = X5WebView(activity, null)
        // 容器布局
        containLayout.addView(webView, FrameLayout.LayoutParams(-1, -1))
        webView!!.setWebViewClient(object : WebViewClient() {
            /**
             * @see lastUrl 使用此参数保存跳转后的url
             */
            override fun shouldOverrideUrlLoading(webView: WebView?, url: String?): Boolean {
                // The target is recorded and the marker test runs before the method decides
                // anything. An address containing "tel:" opens the dialer, and returning true
                // keeps the web view from loading it. Every other address returns false, so the
                // web view loads it itself.
                lastUrl = url ?: ""
                checkBackAction() // 记录拦截前使用的url，进入后马上判断是否使用私有方法
                if (url!!.contains("tel:")) {
                    val intent = Intent(Intent.ACTION_DIAL)
                    intent.data = Uri.parse(url)
                    activity!!.startActivity(intent)
                    return true
                }

                return false
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: android.graphics.Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // isOwnPage reads this address from the bridge thread, hence the volatile field.
                pageUrl = url ?: ""
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // The page title is taken from the web view, with the default title used when it
                // is null. The Sonic client is then told that the page has finished.
                if (this@X5Presenter.useWebTitle) {
                    this@X5Presenter.view?.changeTitle(view?.title ?: "DR族")
                }
                sonicSession?.sessionClient ?.pageFinish(url)
            }

            @TargetApi(21)
            override fun shouldInterceptRequest(webView: WebView?, webResourceRequest: WebResourceRequest?): WebResourceResponse? {
                // This callback can return data to WebView.
                // The body of the request is not supported
                val url = webResourceRequest?.url
                // Forwards the request's address to the base class's string overload.
                return super.shouldInterceptRequest(webView, url!!.toString())
            }

            /**
             * 从 sonic 会话读取资源
             */
            override fun shouldInterceptRequest(webView: WebView?, url: String): WebResourceResponse? {
                // This callback can return data to WebView.
                // The body of the request is not supported
                // in the sonic flow.
                return (sonicSession?:null)?.let {
                    // Serves the resource from the Sonic session when a client is bound. A null
                    // result lets the web view fetch the resource itself.
                    if (null != it.sessionClient) {
                        it.sessionClient?.requestResource(url) as? WebResourceResponse
                    } else {
                        null
                    }
                } ?: run {
                    null
                }
            }
        })

        // WebChromeClient
        webView!!.setWebChromeClient(object : WebChromeClient() {

            override fun onReceivedTitle(p0: WebView?, title: String?) {
                if (useWebTitle) {
                    view?.changeTitle(title ?: "DR族")
                }
            }

            // Progress is passed to the view before the base handling.
            override fun onProgressChanged(p0: WebView?, p1: Int) {
                view?.onProgressChanged(p1)
                super.onProgressChanged(p0, p1)
            }


            override fun onJsConfirm(p0: WebView?, p1: String?, p2: String?, p3: JsResult?): Boolean {
                return super.onJsConfirm(p0, p1, p2, p3)
            }

            // Holds the fullscreen state between onShowCustomView and onHideCustomView.
            var customView: View? = null
            var customViewCallback: IX5WebChromeClient.CustomViewCallback? = null
            var originalView: View? = null

            // Removes the web_filechooser container from its parent and puts the page's fullscreen
            // view in its place. The removed container is remembered in originalView.
            override fun onShowCustomView(p0: View?, p1: IX5WebChromeClient.CustomViewCallback?) {
                val decor = activity!!.findViewById<FrameLayout>(R.id.web_filechooser)
                val parent = decor.parent as ViewGroup
                parent.removeView(decor)
                parent.addView(p0)
                customView = p0
                // 设置旧的view
                originalView = decor
                customViewCallback = p1
            }

            // Tells the page that fullscreen has ended, then swaps the container back into the
            // fullscreen view's slot.
            override fun onHideCustomView() {
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null

                customView?.let {
                    val decor = it.parent as ViewGroup
                    decor.removeView(it)
                    decor.addView(originalView)
                }

            }

            // The alert text is shown as an app warning, and cancelling the result lets the script
            // continue. Returning true keeps the default dialog from appearing.
            override fun onJsAlert(p0: WebView?, url: String?, p2: String?, result: JsResult?): Boolean {
                DringUtil.showWarning(activity, p2 ?: "")
                result!!.cancel()

                return true
            }

            override fun openFileChooser(uploadMsg: ValueCallback<Uri>, acceptType: String?, captureRequest: String?) {
                uploadCallback = uploadMsg
                openPicker()
            }


            // Returning true means the app takes over the chooser and must later answer
            // filePathCallback.
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                uploadCallbackAboveL = filePathCallback
                openPicker()
                return true
            }

            /**
             * 选择图片
             *
             * @see onFileChooserResult
             */
            private fun openPicker() {
                // Allows one picture, since onFileChooserResult uses only the first. The
                // activity's class name tells the picker where it was opened from.
                val picIntent = Intent(activity!!, SelectAllPicActivity::class.java)
                    .putExtra("fromWhere", activity!!::class.java.simpleName)
                    .putExtra("selectMaxNum", 1)
                activity!!.startActivityForResult(picIntent, fileChooserRequestCode)
            }

            /**
             * 配置定位环境的关键
             */
            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissionsCallback
            ) {
                // On Android M and later, access is granted at once only when requestLocation
                // returns true. Otherwise the stored callback waits to be answered later. The
                // false argument means the grant is not remembered.
                super.onGeolocationPermissionsShowPrompt(origin, callback)
                geolocationCallback = callback
                geolocationOrigin = origin
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (PermissionUtil.requestLocation(activity!!)) {
                        geolocationCallback!!.invoke(origin, true, false)
                    }
                } else {
                    geolocationCallback!!.invoke(origin, true, false)
                }
            }
        })
        val webSettings = webView!!.settings
        webSettings.setAllowFileAccess(true)
        webSettings.setAllowFileAccess(true)
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS)

        // 支持缩放
        webSettings.setSupportZoom(true)
        webSettings.setBuiltInZoomControls(false)
        //其他细节操作
        webSettings.setUseWideViewPort(true)

        webSettings.setSupportMultipleWindows(false)

        //允许localStorage
        webSettings.setAppCacheEnabled(true)
        webSettings.setDomStorageEnabled(true)
        webSettings.setJavaScriptEnabled(true)
        //启用地理定位
        webSettings.setGeolocationEnabled(true)
        // The three storage directories are created under the app's private data, mode 0 being
        // MODE_PRIVATE, if they do not already exist.
        webSettings.setAppCacheMaxSize(java.lang.Long.MAX_VALUE)

        webSettings.setAppCachePath(activity!!.getDir("appcache", 0).path)
        webSettings.setDatabasePath(activity!!.getDir("databases", 0).path)
        webSettings.setGeolocationDatabasePath(activity!!.getDir("geolocation", 0)
            .path)
        webSettings.setPluginState(WebSettings.PluginState.ON_DEMAND)

        webSettings.setAllowContentAccess(true) // 是否可访问Content Provider的资源
        //启用数据库
        webSettings.setDatabaseEnabled(true)
        // Neither passwords nor form data are stored.
        webSettings.setSavePassword(false)
        webSettings.setSaveFormData(false)

        webSettings.setUseWideViewPort(true)
        webSettings.setLoadWithOverviewMode(true) // 支持内容重新布局

        // The bridge is added before loadUrl, so the first page can already call "drz".
        webView!!.addJavascriptInterface(DringScriptInterface(), "drz")
        // 加载网页，内部存在sonic
        loadUrl()

        // 同步一下cookie
        CookieSyncManager.createInstance(activity)
        CookieSyncManager.getInstance().sync()
    }


    /**
     * Created in initSonic and released in destroySonic.
     */
    private var sonicSession: SonicSession? = null

    var sonicClient: SonicSessionClientImpl? = null

    /**
     * Sets the field to null afterwards, so repeated calls do nothing further.
     */
    fun destroySonic() {
        if (null != sonicSession) {
            sonicSession?.destroy()
        }
        sonicSession = null
    }
}

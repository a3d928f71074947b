/*
 * Shows the original poster's part of an answer page: author details, a follow button, a
 * best-answer badge and the post body rendered as HTML in a WebView. bindPostInfo fills the header
 * and stores postInfo, which requestFollow and getPostsDetail later read. loadContent swaps in a
 * fresh WebView, holds images back until the page finishes, and sends links and image taps to
 * other screens. A shared busy flag debounces the JavaScript callbacks. getPostsDetail reports its
 * result through EventBus rather than a callback.
 */
package com.elmetro.ring.activity.question.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.AnswerDetailActivity
import com.elmetro.ring.activity.question.tool.OnWebViewListener
import com.elmetro.ring.annotation.NotProguard
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.view_answer_detail_content_lz.view.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

/**
 * 答案楼主部分control
 */
class AnswerLzLayout : LinearLayout {
    /**
     * Set by bindPostInfo; requestFollow and getPostsDetail read it with !!, so calling them
     * before binding throws.
     */
    var postInfo: PostInfoBean? = null //提问具体内容

    /**
     * Lets only one follow request run at a time; it is cleared when a request is sent and set
     * again in both the success and error callbacks.
     */
    private var followEnabled = true

    /**
     * Image sources taken from the last body passed to loadContent; openImage hands them to the
     * image viewer as the full gallery.
     */
    internal var imageUrlList: ArrayList<String>? = null

    /**
     * The WebView now shown in web_layout; loadContent replaces it and releaseWebView nulls it.
     */
    private var webView: WebView? = null

    /**
     * Only this two-argument constructor exists, so the view is built from an XML layout.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        LayoutInflater.from(context).inflate(R.layout.view_answer_detail_content_lz, this)
    }

    fun bindPostInfo(postInfo: PostInfoBean) {

        this.postInfo = postInfo
        tv_lz_time.text = postInfo.time
        tv_lz_source.text = postInfo.source

        tv_lz_name.text = postInfo.nickname
        tv_lz_tips.text = postInfo.talent
        // An isUser value other than "0" or "1" leaves tv_focus visibility unchanged.
        if (postInfo.isUser == "0") {//0不是用户,1是用户
            tv_focus.visibility = View.GONE
        } else if (postInfo.isUser == "1") {
            tv_focus.visibility = View.VISIBLE
            // Any isFans value other than "1", including null, gets the not-followed style.
            if (postInfo.isFans == "1") {//1关注
                tv_focus.text = "已关注"
                tv_focus.textColor = resources.getColor(R.color.input_text_hint_color)
                tv_focus.backgroundDrawable = resources.getDrawable(R.drawable.btn_topic_tag_default)
            } else {
                tv_focus.text = "关注"
                tv_focus.textColor = resources.getColor(R.color.main_theme_color)
                tv_focus.backgroundDrawable = resources.getDrawable(R.drawable.btn_special_column)
            }
        }
        // Follow state is read back from the button text, so this check only works while
        // bindPostInfo and requestFollow's success set exactly "已关注".
        tv_focus.bindNoDoubleClickListener {
            if (tv_focus.text.toString() == "已关注") {
                AppUtil.showToastObject("您已关注")
            } else {
                requestFollow()
            }

        }
        if (postInfo.isBest == "1") {
            tv_best_tips.visibility = View.VISIBLE
        } else {
            tv_best_tips.visibility = View.GONE
        }

        //是普通用户
        lz_layout.bindNoDoubleClickListener {
            if (postInfo.isUser == "1") {
                // Opening a profile needs context to be an Activity; with isUser "0" a tap does
                // nothing.
                DringUtil.startPersonalActivity(context!! as Activity, User(postInfo.userId, postInfo.nickname, postInfo.avatar), iv_lz_head!!)
            }
        }

        UserUtil.loadAvatar(context, postInfo.avatar, iv_lz_head)
    }

    /**
     * Shows the badge without a rebind.
     */
    fun setBestTipSeen() {
        tv_best_tips.visibility = View.VISIBLE
    }

    private fun requestFollow() {
        if (followEnabled) {
            followEnabled = false
            // On success the button takes the same followed text, colour and background as
            // bindPostInfo's isFans "1" branch; on error only the guard is reset.
            QuestionApi.followUser(1, postInfo!!.userId, object : CallbackListener {
                override fun onSuccess(t: Any?, msg: String?) {
                    followEnabled = true
                    tv_focus.text = "已关注"
                    tv_focus.textColor = resources.getColor(R.color.input_text_hint_color)
                    tv_focus.backgroundDrawable = resources.getDrawable(R.drawable.btn_topic_tag_default)
                    AppUtil.showToastObject("已关注")
                }

                override fun onError(errorMessage: String?, errorCode: Int) {
                    followEnabled = true
                    AppUtil.showToastOnMainThread(errorMessage)
                }
            })
        }
    }


    @SuppressLint("JavascriptInterface")
    fun loadContent(postContent: String, onWebViewListener: OnWebViewListener) {
        // Any previous WebView is destroyed before a new one is made, so repeated calls do not
        // stack views.
        releaseWebView()
        webView = DringUtil.createWebView(context)

        webView!!.loadDataWithBaseURL(null, DringUtil.wrapHtml(postContent), "text/html", "utf-8", null)
        imageUrlList = AppUtil.extractImgSrcs(postContent)
        // Network images are blocked and auto-loading is off until onPageFinished turns both back
        // on, so text appears before pictures.
        webView!!.settings.blockNetworkImage = true
        webView!!.settings.loadsImagesAutomatically = false
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {
                webView!!.settings.blockNetworkImage = false
                if (!webView!!.settings.loadsImagesAutomatically)
                    webView!!.settings.loadsImagesAutomatically = true
                super.onPageFinished(view, url)
                // The image-click script is injected only after the page has finished and image
                // loading is back on; the listener is told after that.
                DringUtil.injectImageClickScript(view)
                onWebViewListener.onWebView()
            }

            // Returning true cancels every navigation inside this WebView; non-null URLs open in
            // X5WebViewActivity instead.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    val mIntent = Intent(context, X5WebViewActivity::class.java).putExtra("url", url)
                    AppUtil.openActivityByIntent(context as Activity, mIntent)
                }
                return true
            }
        }

        // Each read of scriptHandler builds a new object, so this WebView gets its own busy flag.
        webView!!.addJavascriptInterface(scriptHandler, "imagelistner")
        web_layout?.removeAllViews()
        web_layout?.addView(webView)

    }

    /**
     * openImage and openHref share one busy flag that starts true. After either one acts, both
     * ignore calls until the posted reset 1000 ms later. For example, a second tap 300 ms after
     * the first is dropped.
     */
    val scriptHandler: Any
        get() {
            return object {
                private var busy: Boolean = true

                fun setBusy(busy: Boolean) {
                    this.busy = busy
                }

                val isBusy: Boolean
                    get() {
                        return busy
                    }

                @JavascriptInterface
                @NotProguard
                fun openImage(img: String) {
                    if (busy) {
                        busy = false
                        // imageUrlList is set in loadContent before this handler is registered.
                        DringUtil.openImageViewer(img, imageUrlList!!, context)
                        handler.postDelayed({ setBusy(true) }, 1000)
                    }
                }

                @JavascriptInterface
                @NotProguard
                fun openHref(url: String) {
                    if (busy) {
                        busy = false
                        val mIntent = Intent(context, X5WebViewActivity::class.java).putExtra("url", url)
                        AppUtil.openActivityByIntent(context as Activity, mIntent)
                        handler.postDelayed({ setBusy(true) }, 1000)
                    }
                }
            }
        }

    /**
     * Detaches the view before stopping and destroying it; when no WebView exists, each null-safe
     * step is skipped.
     */
    fun releaseWebView() {
        web_layout?.removeAllViews()
        webView?.stopLoading()
        webView?.removeAllViews()
        webView?.destroy()
        webView = null
    }

    /**
     * Success posts detailSuccessAction with the response object; failure posts
     * detailFailureAction with null data and the error message.
     */
    fun getPostsDetail() {
        QuestionApi.getAnswerInfo(postInfo!!.id, object : CallbackListener {
            override fun onSuccess(t: Any?, msg: String?) {
                EventBus.getDefault().post(TopicStatusChangeEvent(AnswerDetailActivity.detailSuccessAction, t, msg))
            }

            override fun onError(errorMessage: String?, errorCode: Int) {
                EventBus.getDefault().post(TopicStatusChangeEvent(AnswerDetailActivity.detailFailureAction, null, errorMessage))
            }
        })
    }
}

/*
 * Shows the opening post of a topic thread: the author header, the title and topic tags, and an
 * HTML body rendered in a WebView. The layout inflates its own children in init, so the other
 * methods can look views up by id. A caller sets flag, calls updateContentInfo with a PostInfoBean
 * to fill the header and tags, and calls loadContent to build a fresh WebView for the body. Taps
 * on images and links inside the page come back through a JavaScript bridge, which uses the image
 * URL list that loadContent extracts. getPostsDetail reports its result through EventBus rather
 * than by returning it.
 */
package com.elmetro.ring.activity.topic.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.text.TextUtils
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.tool.OnWebViewListener
import com.elmetro.ring.activity.question.view.FlowLayout
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.annotation.NotProguard
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.Topic
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.makeramen.roundedimageview.RoundedImageView

import org.greenrobot.eventbus.EventBus

/**
 * Description:楼主的帖子
 */

class PostLzLayout(context: Context, attrs: AttributeSet): LinearLayout(context, attrs) {

    /**
     * Set by updateContentInfo; getPostsDetail reads it with !!, so updateContentInfo must run
     * first.
     */
    var postInfo: PostInfoBean? = null
    private var webView: WebView? = null
    /**
     * Selects how updateContentInfo renders tags. With 0 it shows the title and one tag per topic
     * in topicList. With 1 it hides the title and shows the post title as a single tag. Any other
     * value leaves the title and tags untouched. getPostsDetail also sends it as the first request
     * argument.
     */
    var flag = 0
    /**
     * Filled by loadContent from the raw post HTML; openImage reads it with !! as the gallery
     * list.
     */
    internal var imageUrlList: ArrayList<String>? = null

    fun updateContentInfo(postInfo: PostInfoBean) {
        this.postInfo = postInfo

        findViewById<TextView>(R.id.tv_lz_name).text = postInfo.nickname
        findViewById<TextView>(R.id.tv_lz_time).text = postInfo.time
        findViewById<TextView>(R.id.tv_lz_type).text = postInfo.type
        findViewById<TextView>(R.id.tv_lz_source).text = postInfo.source
        findViewById<TextView>(R.id.tv_lz_read).text = postInfo.visit
        findViewById<TextView>(R.id.tv_lz_tips).text = postInfo.talent

        // A null or empty avatar falls back to the bundled default drawable.
        if (TextUtils.isEmpty(postInfo.avatar)) {
            Glide.with(context).load(R.drawable.ic_default_avatar)
                .into(findViewById<RoundedImageView>(R.id.iv_lz_head)!!)
        } else {
            Glide.with(context).load(postInfo.avatar).into(findViewById<RoundedImageView>(R.id.iv_lz_head)!!)
        }

        // Tapping the header opens the author's profile, built from the post's userId, nickname
        // and avatar. The cast requires the context to be an Activity.
        findViewById<RelativeLayout>(R.id.lz_layout).bindNoDoubleClickListener {
            val user = User(postInfo.userId, postInfo.nickname, postInfo.avatar)
            DringUtil.startPersonalActivity(context!! as Activity, user, findViewById<RoundedImageView>(R.id.iv_lz_head)!!)
        }

        when(flag){
            0 -> {
                findViewById<TextView>(R.id.tv_title).text = postInfo.title
                val topicList = postInfo.topicList
                // Clearing the tags first stops repeated calls from stacking duplicates.
                findViewById<FlowLayout>(R.id.tips_layout).removeAllViews()
                for (topic in topicList) {
                    // Titles that already start with # are kept as they are; others are wrapped,
                    // so "Travel" becomes "#Travel#", while "#Travel" stays unchanged.
                    var topicTitle = if (topic.topicTitle.startsWith("#")) topic.topicTitle else "#${topic.topicTitle}#"
                    val tipsView = TextView(context)
                    tipsView.text = topicTitle
                    tipsView.setPadding(5, 0, 5, 0)
                    tipsView.textSize = 13f
                    tipsView.setTextColor(context.resources.getColor(R.color.column_blue))
                    tipsView.bindNoDoubleClickListener {
                        val intent = Intent(context, TopicDetailActivity::class.java).putExtra("topic", topic)
                        AppUtil.openActivityByIntent(context as Activity, intent)
                    }
                    findViewById<FlowLayout>(R.id.tips_layout).addView(tipsView)
                }
                findViewById<FlowLayout>(R.id.tips_layout).refreshLayout()
            }

            1 -> {
                findViewById<TextView>(R.id.tv_title).visibility = View.GONE
                findViewById<FlowLayout>(R.id.tips_layout).removeAllViews()
                val tipsView = TextView(context)
                var topicTitle = if (postInfo.title.startsWith("#")) postInfo.title else "#${postInfo.title}#"
                tipsView.text = topicTitle
                tipsView.setPadding(5, 0, 5, 0)
                tipsView.textSize = 13f
                tipsView.setTextColor(context.resources.getColor(R.color.column_blue))
                tipsView.bindNoDoubleClickListener {
                    // In mode 1 the context must be a TopicItemActivity, or this cast throws on
                    // tap.
                    val mContext = context as TopicItemActivity
                    // When this screen was reached from TopicDetailActivity, no new detail screen
                    // starts. In either case the current activity finishes below, so the user ends
                    // up on the topic's detail screen.
                    when(mContext.fromWhere) {
                        "TopicDetailActivity" -> {}
                        else -> {
                            // Only topicId is filled in on this Topic before it is passed to the
                            // detail screen.
                            val topicY = Topic()
                            topicY.topicId = postInfo.topicId
                            val intent = Intent(context, TopicDetailActivity::class.java).putExtra("topic", topicY)
                            AppUtil.openActivityByIntent(context as Activity, intent)
                        }
                    }
                    mContext.finish()
                }
                findViewById<FlowLayout>(R.id.tips_layout).addView(tipsView)
                findViewById<FlowLayout>(R.id.tips_layout).refreshLayout()
            }
        }


    }

    @SuppressLint("JavascriptInterface")
    fun loadContent(postContent: String, onWebViewListener: OnWebViewListener){
        // Tears down any previous WebView first, so repeated calls do not leave old instances
        // loaded or attached.
        destroyWebView()
        webView = DringUtil.createWebView(context)
        webView!!.loadDataWithBaseURL(null, DringUtil.wrapHtml(postContent), "text/html", "utf-8", null)
        imageUrlList = AppUtil.extractImgSrcs(postContent)
        // Network images stay blocked until onPageFinished, so the text renders before the
        // pictures load.
        webView!!.settings.blockNetworkImage = true
        webView!!.settings.loadsImagesAutomatically = false

        webView!!.webViewClient = object : WebViewClient(){
            // Re-enables image loading once the page is done, then injects the click script and
            // notifies the listener.
            override fun onPageFinished(view: WebView, url: String) {
                webView!!.settings.blockNetworkImage = false
                if (!webView!!.settings.loadsImagesAutomatically){
                    webView!!.settings.loadsImagesAutomatically = true
                }
                super.onPageFinished(view, url)
                DringUtil.injectImageClickScript(view)
                onWebViewListener.onWebView()
            }

            // Each non-empty navigation URL opens in X5WebViewActivity. Returning true keeps the
            // inline view on the post in every case, including an empty URL.
            override fun shouldOverrideUrlLoading(view: WebView?, s: String?): Boolean {
                if (!s.isNullOrEmpty()) {
                    val intent = Intent(context, X5WebViewActivity::class.java)
                    intent.putExtra("url", s)
                    AppUtil.openActivityByIntent(context as Activity, intent)
                }
                return true
            }

        }

        // Exposes the handler object to page script under this exact name.
        webView!!.addJavascriptInterface(getScriptHandler(), "imagelistner")
        // Replaces whatever was in web_layout with the new view.
        findViewById<LinearLayout>(R.id.web_layout)?.removeAllViews()
        findViewById<LinearLayout>(R.id.web_layout)?.addView(webView)

    }

    /**
     * Each handler object keeps its own canOpen flag as a one-second debounce. After a tap opens
     * something, further taps are ignored until the posted reset runs 1000 ms later.
     */
    fun getScriptHandler(): Any{
        return object: Any() {
            var canOpen = true

            @NotProguard
            @JavascriptInterface
            fun openImage(img: String) {
                if (canOpen) {
                    canOpen = false
                    DringUtil.openImageViewer(img, imageUrlList!!, context)
                    handler.postDelayed({ canOpen = true }, 1000)
                }
            }

            @NotProguard
            @JavascriptInterface
            fun openHref(url: String) {
                if (canOpen) {
                    // An empty URL is ignored and does not trip the debounce.
                    if (url.isNotEmpty()) {
                        canOpen = false
                        val intent = Intent(context, X5WebViewActivity::class.java)
                        intent.putExtra("url", url)
                        AppUtil.openActivityByIntent(context as Activity, intent)
                        handler.postDelayed({ canOpen = true }, 1000)
                    }
                }
            }
        }
    }

    /**
     * Detaches the view from the layout before stopping and destroying it. Clearing the field lets
     * a later loadContent or destroyWebView call find nothing to tear down.
     */
    fun destroyWebView(){
        findViewById<LinearLayout>(R.id.web_layout)?.removeAllViews()
        webView?.run {
            stopLoading()
            removeAllViews()
            destroy()
            webView = null
        }
    }

    /**
     * On success it posts a TopicStatusChangeEvent with detailSuccessTag, the response and op. On
     * error it posts one with detailFailureTag and the error message.
     */
    fun getPostsDetail(){
        CommunityApi.getTopicPostDetailInfo(flag, postInfo!!.id, object : CallbackListener {
            override fun onSuccess(any: Any?, op: String?) {
                EventBus.getDefault().post(TopicStatusChangeEvent(TopicItemActivity.detailSuccessTag, any, op))
            }

            override fun onError(error: String?, code: Int) {
                EventBus.getDefault().post(TopicStatusChangeEvent(TopicItemActivity.detailFailureTag, null, error))
            }
        })
    }

    init {
        // Inflating with this as the root attaches the post layout's children directly to this
        // view.
        LayoutInflater.from(context).inflate(R.layout.post_detail_content_lz, this)
    }
}

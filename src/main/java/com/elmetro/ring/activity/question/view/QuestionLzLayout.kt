/*
 * Fills the original poster's section of a question detail screen: an "asked by" line, a title
 * with column and reward badges, time, source, view count, clickable topic tags, and the post body
 * in a WebView. Call bindPostInfo first, because the expand button and getPostsDetail read the
 * bean it stores. loadContent replaces any earlier WebView and holds back network images until the
 * page finishes. If the rendered body grows past half the screen height, it is cut to that height
 * and an expand button is added. Page JavaScript opens images or links through a bridge that
 * accepts one tap per second.
 */
package com.elmetro.ring.activity.question.view

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.lovemgr.LoveMgrIndexActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.startIntentFromView
import com.elmetro.ring.activity.memor.tool.TopicStatusChangeEvent
import com.elmetro.ring.activity.question.QuestionDetailActivity
import com.elmetro.ring.activity.question.tool.OnWebViewListener
import com.elmetro.ring.activity.topic.TopicDetailActivity
import com.elmetro.ring.annotation.NotProguard
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.view_question_detail_content_lz.view.*
import org.greenrobot.eventbus.EventBus

class QuestionLzLayout(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * Stored by bindPostInfo. getPostsDetail dereferences it with !!, so it must be bound before
     * that call.
     */
    var postInfo: PostInfoBean? = null
    /**
     * The caller must assign this before the column label is tapped, because that click handler
     * dereferences it with !!.
     */
    var activity: Activity? = null
    private var webView: WebView? = null
    /**
     * Image sources taken from the raw post content in loadContent. openImage hands this whole
     * list to the viewer together with the tapped image.
     */
    internal var imageUrlList: ArrayList<String>? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_question_detail_content_lz, this)
    }

    fun bindPostInfo(postInfo: PostInfoBean) {

        this.postInfo = postInfo

        // Hides the "asked by" line when the signed-in user wrote the post.
        if (UserUtil.getUserId() == postInfo.userId) {
            tv_lz_from.visibility = View.GONE
        } else {
            tv_lz_from.visibility = View.VISIBLE
            tv_lz_from.text = "来自 " + postInfo.nickname + " 的提问"
        }

        // The title is rebuilt on every bind, so binding again does not stack a second set of
        // badges.
        tv_title.clearText()

        // Compared as a string. Any value other than "1" hides the column label.
        if (postInfo.isMgr == "1") {
            tv_title.appendImage("专栏", R.drawable.ic_mgr_logo).append(" ")
            tv_lovemgr.visibility = View.VISIBLE
            tv_lovemgr.text = postInfo.mgrName
            tv_lovemgr.bindNoDoubleClickListener {
                startIntentFromView(
                    activity!!,
                    Intent(
                        activity!!,
                        LoveMgrIndexActivity::class.java
                    ).putExtra("user", User(postInfo.mgrUserId, postInfo.mgrName, ""))
                )
            }
        } else {
            tv_lovemgr.visibility = View.GONE
        }

        // Only the exact string "0" skips the badge. For example, "5" appends the reward icon and
        // then a coloured "5 ".
        if (postInfo.rewNum != "0") {
            tv_title.appendImage("奖赏", R.drawable.ic_comm_reward)
                .appendColoredText("${postInfo.rewNum} ", R.color.tabbar_text_press_color)
        }

        tv_title.appendColoredText(postInfo.title, color = R.color.content_color)

        tv_lz_time.text = postInfo.time
        tv_lz_source.text = postInfo.source

        tv_lz_read.text = postInfo.visit

        val topicList = postInfo.topicList

        tips_layout.removeAllViews()

        for (topic in topicList) {

            // A title containing "#" anywhere is shown unchanged. Otherwise it is wrapped, so
            // "travel" becomes "#travel#".
            val topicTitle =
                if (topic.topicTitle.contains("#", false)) topic.topicTitle else "#${topic.topicTitle}#"

            val tv = TextView(context)
            tv.text = topicTitle
            tv.setPadding(5, 0, 5, 0)
            tv.textSize = 13f
            tv.setTextColor(context.resources.getColor(R.color.column_blue))
            tv.bindNoDoubleClickListener {
                val intent = Intent(context, TopicDetailActivity::class.java).putExtra("topic", topic)
                // Casts context to Activity, so this layout must be inflated with an Activity
                // context. loadContent depends on the same cast.
                AppUtil.openActivityByIntent(context as Activity, intent)
            }

            tips_layout.addView(tv)
        }

        tips_layout.refreshLayout()
    }

    //加载主题
    @SuppressLint("JavascriptInterface")
    fun loadContent(postContent: String, onWebViewListener: OnWebViewListener) {

        // Detaches and destroys any WebView from an earlier call before a new one is created.
        destroyWebView()
        webView = DringUtil.createWebView(context)

        val html = DringUtil.wrapHtml(postContent)
        webView!!.loadDataWithBaseURL(null, html, "text/html", "utf-8", null)

        imageUrlList = AppUtil.extractImgSrcs(postContent)

        // Images stay blocked while the HTML loads and are re-enabled in onPageFinished, so text
        // can lay out before images are fetched.
        webView!!.settings.blockNetworkImage = true
        webView!!.settings.loadsImagesAutomatically = false
        webView!!.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String) {

                webView!!.settings.blockNetworkImage = false
                if (!webView!!.settings.loadsImagesAutomatically) {
                    webView!!.settings.loadsImagesAutomatically = true
                }

                super.onPageFinished(view, url)
                // The click script is injected only after the page finishes, once the bridge below
                // is already registered.
                DringUtil.injectImageClickScript(view)

                onWebViewListener.onWebView()
            }

            // Every navigation opens X5WebViewActivity instead, and returning true stops this
            // WebView from leaving the post. A null URL is consumed without opening anything.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url != null) {
                    val intent = Intent(context, X5WebViewActivity::class.java).putExtra("url", url)
                    AppUtil.openActivityByIntent(context as Activity, intent)
                }
                return true
            }
        }
        // Exposes openImage and openHref to page JavaScript under this name.
        webView!!.addJavascriptInterface(getScriptHandler(), "imagelistner")
        web_layout?.removeAllViews()
        web_layout?.addView(webView)

        var maxHeight = 0
        // Half the screen height in pixels. For example, a 1920 px screen gives a 960 px cap.
        maxHeight = AppUtil.getScreenHeight(context as Activity) / 2

        // The listener removes itself the first time the measured height passes the cap, so
        // collapsing happens only once. Content that never passes the cap is never collapsed.
        // Returning true always lets the frame draw.
        webView!!.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            override fun onPreDraw(): Boolean {
                if (webView!!.measuredHeight > maxHeight) {
                    webView!!.viewTreeObserver.removeOnPreDrawListener(this)
                    collapseWebView(maxHeight)
                }
                return true
            }

        })
    }

    // 折叠WebView的方法并添加展开按钮
    fun collapseWebView(maxHeight: Int) {

        // 设置WebView的最大高度
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            maxHeight
        )

        // Uses FrameLayout params so the expand button can be pinned to the bottom-end corner over
        // the clipped content.
        webView!!.layoutParams = layoutParams

        // 创建展开按钮
        val buttonParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        )

        buttonParams.gravity = Gravity.BOTTOM or Gravity.END
        val expandButton = TextView(context)
        expandButton.text = "展开全部>"
        expandButton.textSize = 14f
        expandButton.setPadding(10, 0, 10, 0)
        expandButton.setBackgroundColor(resources.getColor(R.color.white))
        expandButton.setTextColor(resources.getColor(R.color.main_theme_color))
        expandButton.layoutParams = buttonParams

        expandButton.bindNoDoubleClickListener {
            val webLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
            )
            webView!!.layoutParams = webLayoutParams

            // Restores the header line and the info row that the collapse hid, using the same
            // self-authored rule as bindPostInfo.
            tv_lz_from.visibility = if (UserUtil.getUserId() == postInfo?.userId) View.GONE else View.VISIBLE
            info_layout.visibility = View.VISIBLE

            // The button removes itself after expanding. Only another collapseWebView call adds a
            // new one.
            web_layout?.removeView(expandButton)
        }

        web_layout?.addView(expandButton)
        // The header and info row stay hidden while the body is collapsed.
        tv_lz_from.visibility = View.GONE
        info_layout.visibility = View.GONE
    }

    fun getScriptHandler(): Any {
        return object {

            /**
             * One flag shared by both bridge methods, so an image tap also blocks link taps for
             * one second, and the reverse.
             */
            var canClick = true

            @JavascriptInterface
            @NotProguard
            fun openImage(img: String) {
                if (canClick) {
                    canClick = false
                    // Bridge methods are invoked off the main thread, so the re-enable below is
                    // posted through the view's handler.
                    DringUtil.openImageViewer(img, imageUrlList!!, context)
                    handler.postDelayed({
                        canClick = true
                    }, 1000)
                }
            }

            @JavascriptInterface
            @NotProguard
            fun openHref(url: String) {
                if (canClick) {
                    canClick = false
                    val bundle = Intent(context, X5WebViewActivity::class.java)
                    bundle.putExtra("url", url)
                    AppUtil.openActivityByIntent(context as Activity, bundle)
                    handler.postDelayed({
                        canClick = true
                    }, 1000)
                }
            }
        }
    }

    /**
     * Removes the WebView from its parent before stopping and destroying it, then clears the
     * reference so later !! uses cannot reach the destroyed instance.
     */
    fun destroyWebView() {
        web_layout?.removeAllViews()
        webView?.stopLoading()
        webView?.removeAllViews()
        webView?.destroy()
        webView = null
    }

    fun getPostsDetail() {
        // Does not update the views itself. Both outcomes are posted as a TopicStatusChangeEvent
        // on the default EventBus, tagged with the detail success or failure action, and a failure
        // carries only the message.
        QuestionApi.getPostInfo(postInfo!!.id, object : CallbackListener {
            override fun onSuccess(obj: Any?, msg: String?) {
                EventBus.getDefault().post(
                    TopicStatusChangeEvent(
                        QuestionDetailActivity.detailSuccessAction1,
                        obj,
                        msg
                    )
                )
            }

            override fun onError(msg: String?, code: Int) {
                EventBus.getDefault().post(TopicStatusChangeEvent(QuestionDetailActivity.detailFailureAction1, null, msg))
            }
        })
    }
}

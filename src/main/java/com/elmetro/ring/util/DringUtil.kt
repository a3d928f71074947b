/*
 * Shared UI helpers callable from Kotlin and Java. Each dialog helper either builds a
 * WarningDialog directly or goes through showWarningDialog. State pages and the prohibition mask
 * are plain TextViews added to the caller's layout and found again later by a fixed tag, so
 * removing them needs no stored reference. setDailyReminder schedules a one-shot alarm for the
 * reminder receiver.
 */
package com.elmetro.ring.util

import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.PicViewerActivity
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.main.base.SdPermissionListener
import com.elmetro.ring.activity.memor.MemorRemindReceiver
import com.elmetro.ring.model.Info
import com.elmetro.ring.model.Talent
import com.elmetro.ring.model.User
import com.elmetro.ring.view.WarningDialog
import com.leaf.emoji.LeafEmojiUtils
import java.util.Calendar

/**
 * 通用界面工具：提示框、空/错误状态页、禁言遮罩、HTML 与表情文本、每日提醒
 */
object DringUtil {

    @JvmField
    val instance = this

    private const val stateViewTag = "dring_state_view"
    /**
     * Tag for the prohibition mask. addProhibitionLayout checks it to avoid stacking masks, and
     * removeProhibitionLayout uses it to find the mask.
     */
    private const val prohibitionTag = "dring_prohibition_layout"

    fun showWarning(context: Context?, message: String?) {
        if (context == null) return
        val dialog = WarningDialog(context)
        dialog.setMessage(message ?: "")
        dialog.setAutoDismiss(true)
        dialog.show()
    }

    /**
     * Every argument is passed straight to the dialog, and the listener is attached only to the
     * confirm action.
     */
    fun showWarningDialog(context: Context?, title: String, message: String, iconRes: Int, autoDismiss: Boolean,
                          confirmText: String, cancelText: String, listener: WarningDialog.OnWarningDialogListener?) {
        if (context == null) return
        val dialog = WarningDialog(context)
        dialog.setDialogTitle(title)
        dialog.setMessage(message)
        dialog.setIconRes(iconRes)
        dialog.setAutoDismiss(autoDismiss)
        dialog.setConfirmText(confirmText)
        dialog.setCancelText(cancelText)
        dialog.setConfirmListener(listener)
        dialog.show()
    }

    /**
     * The presets below share one shape: fixed title and text, iconRes -1, autoDismiss false, and
     * the caller's listener on confirm.
     */
    fun showUnbindDialog(context: Context, listener: WarningDialog.OnWarningDialogListener) =
        showWarningDialog(context, "解除情侣关系", "解除后双方的情侣空间数据将无法再共同查看，确定要解除吗？",
            -1, false, "解除", "取消", listener)

    fun showMallInviteDialog(activity: Activity?, listener: WarningDialog.OnWarningDialogListener) =
        showWarningDialog(activity, "专属空间", "成为DR族会员后即可开启情侣专属空间，去商城看看吧？",
            -1, false, "去看看", "取消", listener)

    fun showConfirmDialog(activity: Activity, mobile: String, listener: WarningDialog.OnWarningDialogListener) =
        showWarningDialog(activity, "拨打电话", "确定拨打 $mobile 吗？", -1, false, "拨打", "取消", listener)

    /**
     * 新版本提示，确认后把下载地址交给调用方
     */
    fun showUpgradeDialog(context: Context, info: Info, listener: SdPermissionListener) =
        showWarningDialog(context, "发现新版本 " + info.infoTitle, info.intro, -1, false, "立即更新", "以后再说",
            object : WarningDialog.OnWarningDialogListener {
                override fun onConfirm() {
                    // Confirm hands the download URL to the caller through SdPermissionListener;
                    // cancelling triggers nothing here.
                    listener.onPermissionResult(info.url)
                }
            })

    fun setLeftDrawable(res: Int, textView: TextView) {
        textView.setCompoundDrawables(ImageUtil.getResourceDrawable(res), null, null, null)
    }

    fun setRightDrawable(res: Int, textView: TextView) {
        textView.setCompoundDrawables(null, null, ImageUtil.getResourceDrawable(res), null)
    }

    fun setViewHeight(view: View, height: Int) {
        // The view must already have layout params. Assigning them back makes the new height take
        // effect on the next layout pass.
        val params = view.layoutParams
        params.height = height
        view.layoutParams = params
    }

    // region 状态页 ————————————————————————————————————————————

    private fun showStateView(activity: Activity?, layout: View, message: String?, icon: Int): TextView? {
        // Returns null without adding anything when there is no activity or the layout cannot hold
        // children.
        if (activity == null || layout !is ViewGroup) return null
        // Any earlier state view is removed first, so a layout holds at most one. Switching from
        // the empty view to the error view replaces it rather than stacking a second.
        removeEmptyView(activity, layout)
        val tv = TextView(activity)
        tv.tag = stateViewTag
        tv.gravity = Gravity.CENTER
        tv.text = message ?: ""
        tv.setTextColor(Color.GRAY)
        if (icon != -1) {
            tv.setCompoundDrawables(null, ImageUtil.getResourceDrawable(icon), null, null)
            tv.compoundDrawablePadding = AppUtil.dpToPx(10f)
        }
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.CENTER_IN_PARENT)
        layout.addView(tv, params)
        return tv
    }

    @JvmOverloads
    fun showEmptyView(activity: Activity?, layout: View, message: String = "暂无数据", icon: Int = R.drawable.empty_data) {
        showStateView(activity, layout, message, icon)
    }

    fun removeEmptyView(activity: Activity?, layout: View) {
        if (layout !is ViewGroup) return
        // Only the view carrying the state tag is removed; a layout without one is left as it is.
        layout.findViewWithTag<View>(stateViewTag)?.let { layout.removeView(it) }
    }

    fun hideStateView(activity: Activity, layout: View) = removeEmptyView(activity, layout)

    fun showErrorView(activity: Activity, layout: View, message: String?) {
        // A null message falls back to the generic error text. This method and showAccessErrorView
        // differ only in whether activity may be null.
        showStateView(activity, layout, message ?: AppUtil.getGenericErrorText(), R.drawable.empty_data)
    }

    fun showAccessErrorView(activity: Activity?, layout: View, message: String?) {
        showStateView(activity, layout, message ?: AppUtil.getGenericErrorText(), R.drawable.empty_data)
    }

    fun showEmptyMessage(activity: Activity, layout: View, tipsRes: Int) {
        showStateView(activity, layout, activity.getString(tipsRes), -1)
    }

    fun showEmptyMessageWithIcon(activity: Activity, layout: View, tipsRes: Int, iconRes: Int) {
        // tipsRes -1 gives no text and iconRes -1 gives no icon, so passing both adds an empty
        // view.
        showStateView(activity, layout, if (tipsRes == -1) "" else activity.getString(tipsRes), iconRes)
    }

    /**
     * 搜索无结果时顶部的“为您推荐”提示，位于布局顶端
     */
    fun showRecommendTips(activity: Activity?, layout: RelativeLayout): TextView {
        // This view is neither tagged nor removed first, so each call adds another tips line. A
        // null activity falls back to the layout's context.
        val tv = TextView(activity ?: layout.context)
        tv.id = R.id.recommend_content_tips
        tv.text = "没有找到相关内容，为您推荐以下内容"
        tv.gravity = Gravity.CENTER
        tv.setTextColor(Color.GRAY)
        val pad = AppUtil.dpToPx(10f)
        tv.setPadding(pad, pad, pad, pad)
        val params = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        layout.addView(tv, params)
        return tv
    }

    /**
     * 禁言遮罩：盖住整个页面，拦截点击
     */
    fun addProhibitionLayout(context: Context?, layout: ViewGroup) {
        // Returns early when the mask is already present, so repeated calls leave exactly one.
        if (context == null || layout.findViewWithTag<View>(prohibitionTag) != null) return
        val tv = TextView(context)
        tv.tag = prohibitionTag
        tv.gravity = Gravity.CENTER
        tv.text = "您已被禁言，暂时无法使用该功能"
        tv.setTextColor(Color.WHITE)
        tv.setBackgroundColor(context.resources.getColor(R.color.alpha_black))
        tv.isClickable = true
        // The mask is added after the existing children, so it is drawn over them and fills the
        // whole layout.
        layout.addView(tv, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun removeProhibitionLayout(layout: ViewGroup?) {
        layout?.findViewWithTag<View>(prohibitionTag)?.let { layout.removeView(it) }
    }

    // endregion

    // region 文本与网页 ————————————————————————————————————————

    fun setSmiledText(context: Context?, text: String?, textView: TextView) {
        textView.setText(LeafEmojiUtils.getSmiledText(context, text ?: ""), TextView.BufferType.SPANNABLE)
    }

    /**
     * 表情文本，并把 @昵称 标成主题色
     */
    fun setSmiledTextWithAtWho(context: Context?, text: String?, textView: TextView, atWhoList: ArrayList<Talent>) {
        val builder = SpannableStringBuilder(LeafEmojiUtils.getSmiledText(context, text ?: ""))
        val color = textView.resources.getColor(R.color.colorPrimaryDark)
        // Every occurrence of each @nickname gets coloured, with indexes taken from the
        // emoji-converted text. For "hi @ab @ab" and a talent nicknamed ab, both matches get a
        // span; the search resumes after each match's end.
        for (talent in atWhoList) {
            val at = "@" + talent.nickname
            var start = builder.indexOf(at)
            while (start >= 0) {
                builder.setSpan(ForegroundColorSpan(color), start, start + at.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                start = builder.indexOf(at, start + at.length)
            }
        }
        textView.setText(builder, TextView.BufferType.SPANNABLE)
    }

    /**
     * Html.fromHtml drops tags and decodes entities, and trim strips the blank lines that block
     * tags leave. For example, "<p>a &amp; b</p>" gives "a & b", and null or empty input gives "".
     */
    fun stripHtml(html: String?): String =
        if (html.isNullOrEmpty()) "" else Html.fromHtml(html).toString().trim()

    /**
     * Wraps a fragment in a full page whose viewport matches the device width and whose images
     * shrink to the page width, keeping their aspect ratio. Long words break, so the fragment fits
     * without horizontal scrolling.
     */
    fun wrapHtml(body: String): String =
        "<html><head><meta name=\"viewport\" content=\"width=device-width,initial-scale=1,user-scalable=no\">" +
            "<style>body{margin:0;padding:0;word-wrap:break-word;}img{max-width:100%;height:auto;}</style>" +
            "</head><body>" + body + "</body></html>"

    /**
     * 内容中的 <img ...> 标签
     */
    fun collectImageUrls(html: String): List<String> = AppUtil.extractImgTags(html)

    @SuppressLint("SetJavaScriptEnabled")
    fun createWebView(context: Context): WebView {
        val webView = WebView(context)
        webView.settings.javaScriptEnabled = true
        webView.settings.defaultTextEncodingName = "utf-8"
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        return webView
    }

    /**
     * 让页面中每张图片点击时调用 window.imagelistner.openImage(src)
     */
    fun injectImageClickScript(webView: WebView?) {
        // The script binds only the images present when it runs, so it belongs after the page has
        // loaded. Taps reach Java only if a JavaScript interface named imagelistner with openImage
        // is added to the view.
        webView?.loadUrl("javascript:(function(){var imgs=document.getElementsByTagName('img');" +
            "for(var i=0;i<imgs.length;i++){imgs[i].onclick=function(){window.imagelistner.openImage(this.src);}}})()")
    }

    fun openImageViewer(img: String, imageUrls: ArrayList<String>, context: Context) {
        val intent = Intent(context, PicViewerActivity::class.java)
        intent.putStringArrayListExtra("imageUrlList", imageUrls)
        // Uses the tapped URL's index in the list, or 0 when it is absent (indexOf returns -1).
        intent.putExtra("position", Math.max(0, imageUrls.indexOf(img)))
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    fun startPersonalActivity(activity: Activity, user: User, sharedView: View) {
        val intent = Intent(activity, DrzPersonalActivity::class.java)
        intent.putExtra("user", user)
        activity.startActivity(intent)
        activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }

    // endregion

    /**
     * 每日 9 点向 MemorRemindReceiver 发送 checkRemind；nextDay 为 true（刚触发过）时从明天开始
     */
    fun setDailyReminder(context: Context, nextDay: Boolean) {
        val intent = Intent(context, MemorRemindReceiver::class.java)
        intent.action = DrAction.checkRemind
        // Request code 0 and the same intent yield the same PendingIntent each time, so a new call
        // replaces the alarm set before instead of adding another.
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val calendar = Calendar.getInstance()
        calendar.set(Calendar.HOUR_OF_DAY, 9)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MILLISECOND, 0)
        // At 10:30, today's 9:00 has passed, so the alarm moves to 9:00 tomorrow. At 8:00 with
        // nextDay false it stays today; nextDay true always moves it a day ahead.
        if (nextDay || calendar.timeInMillis <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This sets a one-shot wake-up alarm, so each day's reminder needs another call. From API
        // 19 onward, set may deliver somewhat late.
        alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.timeInMillis, pending)
    }
}

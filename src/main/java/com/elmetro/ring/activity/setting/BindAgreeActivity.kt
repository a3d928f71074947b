/*
 * Shows the account-binding agreement: a WebView loads the terms page, a checkbox carries the
 * agreement label with its bracketed title in the theme color, and two buttons either go on to
 * binding or log out. Confirming needs the checkbox ticked, then a dialog opens
 * ThirdPlatformBindActivity and closes this screen. Logout is asynchronous: LoginApi.logout()
 * starts it and the result comes back as a LogoutAccountEvent through EventBus on the main thread,
 * so initUI registers the bus and onDestroy unregisters it. On success, the stored third-party
 * login type decides which Umeng authorization is deleted before the local logout and the move to
 * LoginActivity.
 */
package com.elmetro.ring.activity.setting

import android.content.Intent
import android.os.Bundle
import android.text.Spannable
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.openClassFromContext
import com.elmetro.ring.activity.main.event.LogoutAccountEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import kotlinx.android.synthetic.main.activity_bind_agree.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

class BindAgreeActivity : BaseActivity() {

    /**
     * Assigned in initUI; unbindThirdPlatform dereferences it with !!, so it relies on initUI
     * having run first.
     */
    private var mShareAPI: UMShareAPI? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_agree)
        initToolbar("绑定账号说明")
        initUI()
    }

    fun initUI() {
        regEventBus()

        val spannable = Spannable.Factory.getInstance().newSpannable("同意Lumen Bridal<<账号绑定协议>>")
        // Start offset of the bracketed agreement title inside the label, so the span runs from
        // there to the end of the title and only that part gets the theme color; if the title is
        // missing (-1), no span is set.
        val startIndex = "同意Lumen Bridal<<账号绑定协议>>".indexOf("<<账号绑定协议>>")
        if (startIndex != -1) {
            spannable.setSpan(ForegroundColorSpan(resources.getColor(R.color.main_theme_color)), startIndex, startIndex + "<<账号绑定协议>>".length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        cb_protocol.setText(spannable, TextView.BufferType.SPANNABLE)

        val shareConfig = UMShareConfig()
        shareConfig.isNeedAuthOnGetUserInfo = true
        mShareAPI = UMShareAPI.get(this)
        mShareAPI?.setShareConfig(shareConfig)

        tv_change.bindNoDoubleClickListener {
            logout()
        }

        tv_confirm.bindNoDoubleClickListener {
            if (cb_protocol.isChecked) {
                showConfirmDialog()
            } else {
                toast("请先阅读绑定协议并且同意该操作")
            }
        }

        // Clearing first keeps content_layout holding a single WebView.
        content_layout.removeAllViews()
        val webView = WebView(context).apply {
            // -1 and -2 are MATCH_PARENT width and WRAP_CONTENT height.
            layoutParams = RelativeLayout.LayoutParams(-1, -2)
            settings.apply {
                builtInZoomControls = true
                layoutAlgorithm = WebSettings.LayoutAlgorithm.NARROW_COLUMNS
                useWideViewPort = true
                loadWithOverviewMode = true
                savePassword = true
                saveFormData = true
                javaScriptEnabled = true
                domStorageEnabled = true
            }
        }
        webView.loadUrl("https://passport.lumenbridal.example/m/termsservice.html")
        content_layout!!.addView(webView)
    }

    private fun logout() {
        // A failure to start the request is only logged; the outcome otherwise arrives in onEvent.
        try {
            LoginApi.logout()
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutAccountEvent) {
        // Only the success code continues; any other code shows the event message (an empty toast
        // if it is null) and leaves the session intact.
        if (event.resultCode == RetrofitApi.getSuccessCode()) {
            val loginType = AppUtil.getStringPref("third_platform_login_type", "")
            if (!TextUtils.isEmpty(loginType)) {
                // "qq" and "weixin" map here and "weibo" maps to SINA below; any other value skips
                // unbinding but still logs out.
                when (loginType) {
                    "qq" -> unbindThirdPlatform(SHARE_MEDIA.QQ)
                    "weixin" -> unbindThirdPlatform(SHARE_MEDIA.WEIXIN)
                }
                if (loginType == "weibo") {
                    unbindThirdPlatform(SHARE_MEDIA.SINA)
                }
            }
            // Runs right after deleteOauth is started, without waiting for its callbacks.
            logoutToLogin()
        } else {
            AppUtil.showToastObject(event.message ?: "")
        }
    }

    /**
     * Order: clear the local session, broadcast LogoutEvent to other subscribers, open
     * LoginActivity, then close this screen.
     */
    private fun logoutToLogin() {
        UserUtil.logoutLocal()
        postEvent(this, LogoutEvent())
        startUI(Intent(this, LoginActivity::class.java))
        back()
    }

    private fun unbindThirdPlatform(platform: SHARE_MEDIA) {
        mShareAPI!!.deleteOauth(this, platform, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {}
            // Only logs the result, with state 200 counted as success; a null map logs nothing,
            // and errors or cancels are ignored.
            override fun onComplete(share_media: SHARE_MEDIA, state: Int, map: Map<String, String>?) {
                if (map != null) {
                    Logger.log("state: $state")
                    Logger.log("map: $map")
                    if (state == 200) {
                        Logger.log("解除授权成功")
                    } else {
                        Logger.log("解除授权失败")
                    }
                }
            }
            override fun onError(share_media: SHARE_MEDIA, action: Int, throwable: Throwable) {}
            override fun onCancel(share_media: SHARE_MEDIA, action: Int) {}
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    fun showConfirmDialog() {
        val view = LayoutInflater.from(this).inflate(R.layout.dialog_with_two_btn, null)
        // Only onConfirm is handled; it opens the binding screen and finishes this one.
        CustomDialog(this, view, "温馨提示", "你是否已详细阅读\n并同意LB账号绑定协议", "确定", "取消", object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {
                openClassFromContext(this@BindAgreeActivity, ThirdPlatformBindActivity::class.java)
                back()
            }
        }).show()
    }
}

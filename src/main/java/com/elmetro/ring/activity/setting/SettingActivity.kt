/*
 * Shows the settings screen: account entries are shown or hidden by login state, the push switch
 * writes to NotifyUtil, and clicks open the related screens. Version check, logout and bind-state
 * requests go out through SettingApi and LoginApi, and their answers come back as EventBus events
 * handled by the onEvent methods on the main thread. That is why the bus is registered in onCreate
 * and unregistered in onDestroy. A successful logout first revokes the third-party authorization
 * named in preferences, then clears local login and finishes. The upgrade download waits for
 * storage permission and resumes from onRequestPermissionsResult.
 */
package com.elmetro.ring.activity.setting

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.SdPermissionListener
import com.elmetro.ring.activity.main.base.openClassFromContext
import com.elmetro.ring.activity.main.base.startIntentFromContext
import com.elmetro.ring.activity.main.event.CheckUpgradeEvent
import com.elmetro.ring.activity.main.event.GetThirdPlatformBindInfoEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.LogoutAccountEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.personal.EditPersonalInfoActivity
import com.elmetro.ring.activity.personal.ModifyPasswordActivity
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.ThirdPLBindInfo
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.NotifyUtil
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.bean.SHARE_MEDIA
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import java.net.URLEncoder
import java.util.ArrayList
import kotlinx.android.synthetic.main.setting.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class SettingActivity: BaseActivity()
{
    /**
     * Set in initUI and used by logoutThirdPlatform to revoke third-party authorization.
     */
    private var shareApi: UMShareAPI? = null
    /**
     * Kept in a field so downloadUpdate can run again from the permission callback with the same
     * URL.
     */
    var downloadUrl = ""
    private var bindInfos: List<ThirdPLBindInfo> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting)

        val title = getString(R.string.setting)
        initToolbar(title)

        initUI()
        // The onEvent handlers get nothing until this call; loadBindState inside initUI has
        // already sent its request by this point.
        regEventBus()
    }

    private fun initUI()
    {
        initShareLitener()
        shareApi = UMShareAPI.get(this)

        if (UserUtil.isLoggedIn())
        {
            tv_logout.visibility = View.VISIBLE
        }
        else
        {
            tv_logout.visibility = View.GONE
        }

        // Password change is hidden for third-party logins; otherwise the entry keeps its layout
        // visibility.
        if (UserUtil.isThirdPlatformLogin())
        {
            tv_modify_password.visibility = View.GONE
        }

        toggle_message_push.isChecked = NotifyUtil.isMessagePushEnabled

        // The switch writes straight to NotifyUtil; no request is sent from here.
        toggle_message_push.setOnCheckedChangeListener { _, isChecked -> NotifyUtil.isMessagePushEnabled = isChecked }

        tv_modify_personal_info.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                openClassFromContext(activity = this, clazz = EditPersonalInfoActivity::class.java)
            }
        }

        tv_account_bind.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                openClassFromContext(activity = this, clazz = BindAgreeActivity::class.java)

            }
        }

        tv_modify_password.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(this)) {
                startUI(Intent(this, ModifyPasswordActivity::class.java))
            }
        }

        tv_upgrade.bindNoDoubleClickListener {
            checkVersion()
        }

        tv_feedback.bindNoDoubleClickListener {
            startUI(Intent(this, FeedbackActivity::class.java))
        }

        tv_aboutus.bindNoDoubleClickListener {
            startUI(Intent(this, AboutUsActivity::class.java))
        }

        tv_share.bindNoDoubleClickListener {
            sharehandle?.showPopup(base_layout)
        }

        tv_logout.bindNoDoubleClickListener {
            requestLogout()
        }

        // The answer is handled by onEvent(GetThirdPlatformBindInfoEvent).
        loadBindState()
    }

    /**
     * Builds the app share for the chosen platform. Sina gets text plus link and image on the
     * share action. Douban opens a web share page in X5WebViewActivity instead. Every other
     * platform gets a UMWeb link card with title, thumbnail and description.
     */
    override fun doShareAction(share_media: SHARE_MEDIA)
    {
        val shareInfo = ShareInfo()
        shareInfo.title = getString(R.string.share_title_app)
        shareInfo.content = getString(R.string.share_message_app)

        val shareUrl = getString(R.string.share_webpage_url_app)
        shareInfo.url = UserUtil.buildShareUrl(share_media, shareUrl)

        shareInfo.sina = shareInfo.content + shareInfo.url
        shareInfo.imageRes = R.drawable.ic_drz_logo

        // The default URL image is replaced by the local logo, because imageRes was set to
        // ic_drz_logo just above; the shareInfo.image branch is not reached here.
        var image: UMImage? = UMImage(
            this, resources.getString(R.string.share_image_url_default)
        )

        if (shareInfo.imageRes != null && shareInfo.imageRes != 0) {
            image = UMImage(this, shareInfo.imageRes!!)
        }
        else if (!TextUtils.isEmpty(shareInfo.image)) {
            image = UMImage(this, shareInfo.image)
        }

        if (share_media == SHARE_MEDIA.SINA) {
            sharehandle!!.shareAction
                .withText(shareInfo.sina)
                .withMedia(image)
        } else if (share_media == SHARE_MEDIA.DOUBAN) {
            // Link, text and image are URL-encoded as UTF-8 so they can be passed as query values.
            var doubanShareUrl = "https://www.douban.com/share/service?href=" + URLEncoder.encode(shareInfo.url, "UTF-8") + "&name=" + URLEncoder.encode(shareInfo.content, "UTF-8") + "&image=" + URLEncoder.encode(shareInfo.image, "UTF-8")
            startIntentFromContext(

                activity = this,
                intent = Intent(this, X5WebViewActivity::class.java)
                    .putExtra("title", "豆瓣分享")
                    .putExtra("url", doubanShareUrl)
                    .putExtra("do_not_exchange_login", true)
            )
        } else {
            val imageLink = UMWeb(shareInfo.url)
            imageLink.setTitle(shareInfo.title)
            imageLink.setThumb(image)
            imageLink.setDescription(shareInfo.content)

            sharehandle!!.shareAction.withMedia(imageLink)
        }
    }


    fun checkVersion() {
        try {
            // The action tag is checked in onEvent(CheckUpgradeEvent), so this screen only shows
            // the dialog for checks it started itself.
            SettingApi.checkNewVersion(AppUtil.getVersionName(), "setting_check_version")
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun requestLogout() {
        try {
            // The outcome comes back as a LogoutAccountEvent.
            LoginApi.logout()
        }
        catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CheckUpgradeEvent)
    {
        val info = event.info

        // Events with a null info or a different action are ignored.
        if (info != null)
        {
            if ("setting_check_version" == event.action)
            {
                DringUtil.showUpgradeDialog(context!!, info, object : SdPermissionListener {
                    override fun onPermissionResult(url: String) {
                        // The chosen URL is stored before downloadUpdate, which may have to wait
                        // for the permission and run again later.
                        downloadUrl = url
                        downloadUpdate()
                    }
                })
            }
        }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
    {
        if (requestCode == PermissionUtil.readStorageRequestCode)
        {
            // The download resumes only when the first permission is granted; a denial ends it
            // with no message. Other request codes go to the base class.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                downloadUpdate()
            }
        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    fun downloadUpdate()
    {
        if (Build.VERSION.SDK_INT >= 23)
        {
            // When this returns false the download stops here; onRequestPermissionsResult calls
            // downloadUpdate again once storage access is granted.
            if (!PermissionUtil.requestReadStorage(context as Activity))
            {
                return
            }
        }

        AppUtil.startApkDownload(act!!, downloadUrl)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutAccountEvent)
    {
        if (event.resultCode == RetrofitApi.successCode)
        {
            // The stored type maps "qq" to QQ, "weixin" to WEIXIN and "weibo" to SINA; an empty or
            // unknown type revokes nothing.
            val logintype = AppUtil.getStringPref("third_platform_login_type", "")
            if (!TextUtils.isEmpty(logintype))
            {
                if ("qq" == logintype)
                {
                    logoutThirdPlatform(SHARE_MEDIA.QQ)
                }
                else if ("weixin" == logintype)
                {
                    logoutThirdPlatform(SHARE_MEDIA.WEIXIN)
                }
                if ("weibo" == logintype)
                {
                    logoutThirdPlatform(SHARE_MEDIA.SINA)
                }
            }

            // Local logout runs at once and does not wait for the deleteOauth callbacks.
            logoutAndFinish()
        }
        else
        {
            // On failure the server message is shown, or an empty string when it is null.
            AppUtil.showToastObject(event.message ?: "")
        }
    }

    /**
     * Local state is cleared before LogoutEvent is posted, so listeners reading UserUtil see the
     * user as logged out.
     */
    private fun logoutAndFinish() {
        UserUtil.logoutLocal()
        postEvent(this, LogoutEvent())
        finish()
    }

    private fun logoutThirdPlatform(media: SHARE_MEDIA)
    {
        // Only onComplete does anything: with a non-null map it logs the status, and 200 counts as
        // success while any other code counts as failure. A null map, start, error and cancel log
        // nothing.
        shareApi!!.deleteOauth(this@SettingActivity, media, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {

            }

            override fun onComplete(share_media: SHARE_MEDIA, i: Int, map: Map<String, String>?) {
                if (map != null) {
                    Logger.log("state: $i")
                    Logger.log("map: $map")

                    if (i == 200) {
                        Logger.log("解除授权成功")
                    } else {
                        Logger.log("解除授权失败")
                    }
                }
            }

            override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {

            }

            override fun onCancel(share_media: SHARE_MEDIA, i: Int) {

            }

        })
    }

    override fun onDestroy()
    {
        super.onDestroy()
        // Unregistering here stops events from reaching a destroyed activity.
        unRegEventBus()
    }

    private fun loadBindState() {
        try {
            // This reads the "login_type" preference, which is not the "third_platform_login_type"
            // key read on logout.
            val loginType = AppUtil.getStringPref("login_type", "")
            SettingApi.getThirdPlatformBindInfo(loginType)
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GetThirdPlatformBindInfoEvent) {
        if (event.bindInfoList != null) {
            // Rebuilds tv_account as a row of 20dp icons, one per bind entry, each followed by a
            // space. bindState "0" picks the off icon and any other value picks the on icon. An
            // unknown title gives resource id 0. Example: [QQ "1", 微信 "0"] gives qq_on then
            // wechat_off.
            val iconSize = AppUtil.dpToPx(20f)
            bindInfos = event.bindInfoList
            // Cleared first so repeat events, such as the one after LoginEvent, do not add a
            // second set of icons.
            tv_account.clearText()
            for (i in 0 until bindInfos!!.size) {
                val iconRes: Int = when (bindInfos!![i].infoTitle) {
                    "手机号" -> if (bindInfos!![i].bindState == "0") R.drawable.ic_account_phone_off else R.drawable.ic_account_phone_on
                    "QQ" -> if (bindInfos!![i].bindState == "0") R.drawable.ic_account_qq_off else R.drawable.ic_account_qq_on
                    "微信" -> if (bindInfos!![i].bindState == "0") R.drawable.ic_account_wechat_off else R.drawable.ic_account_wechat_on
                    "新浪微博" -> if (bindInfos!![i].bindState == "0") R.drawable.ic_account_sina_off else R.drawable.ic_account_sina_on
                    else -> 0
                }
                tv_account.appendCenterImage("icon", iconRes, iconSize, iconSize).append(" ")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginEvent) {
        // After a login the bind state is fetched again so the icons match the new account.
        loadBindState()
    }
}

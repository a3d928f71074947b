/*
 * Shows a logged-in user which third-party accounts and which phone number are bound to their
 * account, and binds new ones through the Umeng social SDK. Setup asks SettingApi for the bind
 * list. The answers arrive later as EventBus events on the main thread; each one replaces
 * bindInfos and refreshes the inner SettingAdapter. Tapping an unbound platform row runs an SDK
 * authorization, turns the returned map into a User and sends a bind request, and the
 * BindThirdPlatformEvent that answers it reloads the list. The EventBus registration made in
 * onCreate is undone in onDestroy, where the SDK is also released.
 */
package com.elmetro.ring.activity.setting

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import android.widget.Toast
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.BindThirdPlatformEvent
import com.elmetro.ring.activity.main.event.GetThirdPlatformBindInfoEvent
import com.elmetro.ring.activity.main.event.LogoutAccountEvent
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.MessageEvent
import com.elmetro.ring.activity.main.event.UnBindThirdPlatformEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.activity.personal.BindMobileActivity
import com.elmetro.ring.activity.personal.ShowMobileActivity
import com.elmetro.ring.activity.question.tool.TextClickable
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.model.ThirdPLBindInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.OnNoDoubleClickListener
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.ListViewExtend
import com.elmetro.ring.view.OptTextView
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ThirdPlatformBindActivity : BaseActivity() {
    /**
     * Set only in configShare, which runs only for a logged-in user, so it stays null otherwise.
     */
    private var shareApi: UMShareAPI? = null
    /**
     * Backing list for SettingAdapter. It is replaced as a whole rather than changed in place, so
     * the adapter must be notified after each replacement.
     */
    private var bindInfos: List<ThirdPLBindInfo> = ArrayList()
    /**
     * Created in setupList only when the user is logged in.
     */
    private var adapter: SettingAdapter? = null
    /**
     * Holds the platform name from the last successful bind result, or the platform from the last
     * successful unbind result.
     */
    private var boundAccount: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.setting_bind)
        // Registration comes before setupList starts the bind-info request, so the activity is
        // already subscribed when the result events are posted.
        regEventBus()
        initToolbar("绑定账号")
        setupList()
    }

    private fun setupList() {
        // A logged-out user gets no adapter, no share config and no request; only the agreement
        // tip is shown.
        if (UserUtil.isLoggedIn()) {
            adapter = SettingAdapter()
            val listView = findViewById<ListViewExtend>(R.id.list_view)
            listView.setAdapter(adapter)
            configShare()
            loadBindState()
        }
        showBindTips()
    }

    fun showBindTips() {
        val tips: OptTextView = findViewById(R.id.tv_tips)
        val str = "*提示：执行绑定操作代表同意Aurelle Jewelry <<账号绑定协议>>"
        highlightAgreement(str, tips)
    }

    /**
     * Colors the first character, then colors the agreement marker and makes it clickable if the
     * marker is found, and installs LinkMovementMethod so that spans in the text receive taps.
     */
    fun highlightAgreement(content: String, textView: TextView) {

        val spannable: Spannable = Spannable.Factory.getInstance().newSpannable(content)
        // The range 0 to 1 covers only the leading character, which is the asterisk in the tip
        // string.
        spannable.setSpan(
            ForegroundColorSpan(resources.getColor(R.color.main_theme_color)), 0, 1,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        // When the marker is missing, indexOf gives -1 and only the first character is colored.
        // The end offset is start plus the 10-character marker length, so a marker found at index
        // 30 spans 30 to 40.
        val start = content.indexOf("<<账号绑定协议>>")
        if (start != -1) {
            // Clicking the agreement text does nothing.
            val listener = OnNoDoubleClickListener { }
            spannable.setSpan(
                TextClickable(listener), start,
                start + "<<账号绑定协议>>".length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
            spannable.setSpan(
                ForegroundColorSpan(resources.getColor(R.color.main_theme_color)),
                start,
                start + "<<账号绑定协议>>".length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        textView.setText(spannable, TextView.BufferType.SPANNABLE)
        textView.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight keeps a tapped span from showing a colored background.
        textView.setHighlightColor(resources.getColor(R.color.transparent))
    }

    private fun configShare() {
        val config = UMShareConfig()
        // The config is attached to shareApi before getPlatformInfo or deleteOauth uses it.
        config.isNeedAuthOnGetUserInfo = true
        shareApi = UMShareAPI.get(this)
        shareApi?.setShareConfig(config)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: GetThirdPlatformBindInfoEvent) {
        // A null list is ignored, and the rows already shown stay as they are.
        if (event.bindInfoList != null) {
            bindInfos = event.bindInfoList
            refreshList()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindThirdPlatformEvent) {
        dismissLoadingDialog()
        // On success a toast appears only while the activity is in front, and the list is
        // requested again so the row shows as bound. On failure a dialog shows the event message,
        // also only while in front.
        if (event.platformType == RetrofitApi.SUCCESS_CODE) {
            this.boundAccount = event.platformName.orEmpty()
            if (isActviityOnTheFront) {
                AppUtil.showToastObject("绑定成功！")
            }
            loadBindState()
        } else {
            if (isActviityOnTheFront) {
                showBindFailTips(event.message + "")
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: UnBindThirdPlatformEvent) {
        dismissLoadingDialog()
        // Unlike a bind, an unbind result shows its toast even when the activity is not in front,
        // and it does not reload the list.
        if (event.resultCode == RetrofitApi.SUCCESS_CODE) {
            this.boundAccount = event.platform.orEmpty()
            AppUtil.showToastObject("解绑成功！")
        } else {
            AppUtil.showToastObject(event.openId)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MessageEvent<Any>) {
        // The phone number can be changed on another screen, so this action reloads the list to
        // update the phone row.
        if (event.action == "change.mobile.event.action") {
            loadBindState()
        }
    }

    /**
     * The request is keyed by the stored login type, and its result arrives as
     * GetThirdPlatformBindInfoEvent. An exception while starting the call is only printed, so the
     * list keeps its old contents.
     */
    private fun loadBindState() {
        try {
            val loginType = AppUtil.getStringPref("login_type", "")
            SettingApi.getThirdPlatformBindInfo(loginType)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Sends the openId, the platform code and the nickname. The outcome arrives as
     * BindThirdPlatformEvent, whose handler dismisses the loading dialog opened in
     * fetchPlatformInfo.
     */
    private fun bindThirdAccount(user: User, platform: String) {
        try {
            SettingApi.newBindThirdPlatform(user.openId, platform, user.nickname)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun refreshList() {
        adapter!!.notifyDataSetChanged()
    }

    private fun authWeixin() {
        fetchPlatformInfo(SHARE_MEDIA.WEIXIN)
    }

    private fun authQq() {
        fetchPlatformInfo(SHARE_MEDIA.QQ)
    }

    private fun authWeibo() {
        fetchPlatformInfo(SHARE_MEDIA.SINA)
    }

    /**
     * Maps a row title to an authorization. Any other title does nothing, so these three titles
     * must match the row titles in the list exactly.
     */
    private fun authByName(name: String) {
        when (name) {
            "微信" -> authWeixin()
            "QQ" -> authQq()
            "新浪微博" -> authWeibo()
        }
    }

    /**
     * Declared inner so getView can read bindInfos and resources directly.
     */
    inner class SettingAdapter : BaseAdapter() {
        override fun getCount(): Int {
            return bindInfos.size
        }

        override fun getItem(index: Int): Any {
            return bindInfos[index]
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val holder: ViewHolder
            // A new row gets a ViewHolder stored in its tag. A recycled row reuses the holder and
            // skips the findViewById calls.
            if (convertView == null) {
                holder = ViewHolder()
                convertView =
                    LayoutInflater.from(context!!).inflate(R.layout.setting_bind_item, null)!!
                holder.titleView = convertView.findViewById(R.id.bind_title)
                holder.stateView = convertView.findViewById(R.id.bind_state)
                holder.midLine = convertView.findViewById(R.id.mid_line)
                holder.lineView = convertView.findViewById(R.id.line_view)
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            // The divider above a row is hidden for the first row only.
            if (position == 0) {
                holder.midLine!!.visibility = View.GONE
            } else {
                holder.midLine!!.visibility = View.VISIBLE
            }

            val info = bindInfos[position]
            holder.titleView!!.setText(info.infoTitle)
            // A state of "0" means unbound: grey text with a right arrow. Any other value shows
            // the item's content text with no arrow; for example, state "1" with a phone number in
            // content shows that number.
            if (info.bindState == "0") {
                holder.stateView!!.text = "未绑定"
                holder.stateView!!.setTextColor(resources.getColor(R.color.content_color))
                holder.stateView?.setDrawRight(R.drawable.ic_setting_right_arrow)
            } else {
                holder.stateView!!.text = info.conent
                holder.stateView?.setDrawRight(null)
            }

            // The icon is picked from the title and the bind state. Titles outside the four
            // handled here get no icon.
            var drawable: Drawable?=null
            when (info.infoTitle) {
                "微信" -> {
                    drawable = if (info.bindState == "0") {
                        resources.getDrawable(R.drawable.ic_account_wechat_off)
                    } else {
                        resources.getDrawable(R.drawable.ic_account_wechat_on)
                    }
                }
                "QQ" -> {
                    drawable = if (info.bindState == "0") {
                        resources.getDrawable(R.drawable.ic_account_qq_off)
                    } else {
                        resources.getDrawable(R.drawable.ic_account_qq_on)
                    }
                }
                "新浪微博" -> {
                    drawable = if (info.bindState == "0") {
                        resources.getDrawable(R.drawable.ic_account_sina_off)
                    } else {
                        resources.getDrawable(R.drawable.ic_account_sina_on)
                    }
                }
                "手机号" -> {
                    drawable = if (info.bindState == "0") {
                        resources.getDrawable(R.drawable.ic_account_phone_off)
                    } else {
                        resources.getDrawable(R.drawable.ic_account_phone_on)
                    }
                }
                else -> {
                    drawable = null
                }
            }

            // 这一步必须要做,否则不会显示.
            if (drawable != null) {
                // The drawable's minimum width and height are used as the icon size.
                drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight())
                holder.titleView!!.setCompoundDrawables(drawable, null, null, null)
            }

            // The listener is bound again on every getView, so a recycled row acts on the item it
            // currently shows. The phone row always opens a phone screen, while a platform row
            // starts authorization only when it is unbound, so taps on bound platform rows do
            // nothing.
            holder.lineView!!.bindNoDoubleClickListener {
                if (info.infoTitle == "手机号") {
                    onBindItemClick(info)
                } else {
                    if (info.bindState == "0") {
                        authByName(info.infoTitle)
                    }
                }
            }

            return convertView
        }
    }

    /**
     * Caches the row views in the row's tag so recycled rows skip findViewById.
     */
    class ViewHolder {
        var titleView: TextView? = null
        var stateView: OptTextView? = null
        var midLine: View? = null
        var lineView: View? = null
    }

    /**
     * Requires a login. An empty phone entry opens the bind screen, and a filled one opens the
     * screen that shows the number.
     */
    fun onBindItemClick(info: ThirdPLBindInfo) {
        if (UserUtil.checkLogin(this)) {
            if (info.conent.isNullOrEmpty()) {
                startUI(Intent(this, BindMobileActivity::class.java))
            } else {
                startUI(Intent(this, ShowMobileActivity::class.java))
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LogoutAccountEvent) {
        // On success, the SDK authorization is revoked for the stored third-party login type
        // ("qq", "weixin" or "weibo"; any other value revokes nothing), and then the user is
        // logged out locally.
        if (event.resultCode == RetrofitApi.SUCCESS_CODE) {
            val type = AppUtil.getStringPref("third_platform_login_type", "")
            if (!TextUtils.isEmpty(type)) {
                if (type == "qq") {
                    unbindPlatform(SHARE_MEDIA.QQ)
                } else if (type== "weixin") {
                    unbindPlatform(SHARE_MEDIA.WEIXIN)
                }
                if (type == "weibo") {
                    unbindPlatform(SHARE_MEDIA.SINA)
                }
            }
            logoutAccount()
        } else {
            AppUtil.showToastObject(event.message.orEmpty())
        }
    }

    /**
     * Local user data is cleared before LogoutEvent is broadcast; then this screen closes and the
     * login screen opens.
     */
    private fun logoutAccount() {
        UserUtil.logoutLocal()
        postEvent(this@ThirdPlatformBindActivity, LogoutEvent())
        finish()
        startUI(Intent(this, LoginActivity::class.java))
    }

    private fun unbindPlatform(platform: SHARE_MEDIA) {
        // The result is only logged: status 200 with a non-null map counts as success, and errors
        // and cancels are ignored.
        shareApi!!.deleteOauth(this, platform, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {
            }

            override fun onComplete(share_media: SHARE_MEDIA, i: Int, map: MutableMap<String, String>?) {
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

            override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {}

            override fun onCancel(share_media: SHARE_MEDIA, i: Int) {}
        })
    }

    /**
     * Only a confirm callback is supplied, and it does nothing.
     */
    fun showBindFailTips(message: String) {
       val customView =
            LayoutInflater.from(this).inflate(R.layout.dialog_with_no_btn, null)
        val dialog =
            CustomDialog(this, customView, "绑定失败", message, "继续", "取消", object :
                CustomDialog.OnCustomDialogListener {
                override fun onConfirm() {
                }
            })
        dialog.show()
    }

    /**
     * The loading dialog opened here is dismissed directly on error, on cancel or when the map is
     * null. Otherwise it closes when the BindThirdPlatformEvent for the bind request arrives.
     */
    private fun fetchPlatformInfo(platform: SHARE_MEDIA) {
        val msg:String = getString(R.string.wait_tips)
        showLoadingDialog(msg)
        shareApi!!.getPlatformInfo(this, platform, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {}

            override fun onComplete(share_media: SHARE_MEDIA, i: Int, map: MutableMap<String, String>?) {
                //登录绑定
                if (map != null) {
                    // Only the keys are logged, the values hold access tokens.
                    Logger.log(map.keys.toString())
                    val user = User()
                    // Missing name, icon or uid values become empty strings, so the User fields
                    // are never null.
                    user.nickname = map.get("name") ?: ""

                    val gender = map.get("gender")
                    if (!TextUtils.isEmpty(gender)) {
                        // Any non-empty gender other than the male label gives 2, and a missing
                        // gender gives 1; for example, "女" gives 2.
                        user.gender = if ("男" == gender) 1 else 2
                    } else {
                        user.gender = 1
                    }
                    user.avatar = map.get("iconurl") ?: ""
                    user.openId = map.get("uid") ?: ""

                    // These platform codes are the same values that the logout handler compares
                    // against the stored login type.
                    if (share_media == SHARE_MEDIA.QQ) {
                        bindThirdAccount(user, "qq")
                    } else if (share_media == SHARE_MEDIA.WEIXIN) {
                        bindThirdAccount(user, "weixin")
                    } else if (share_media == SHARE_MEDIA.SINA) {
                        bindThirdAccount(user, "weibo")
                    }
                } else {
                    dismissLoadingDialog()
                    AppUtil.showToastObject("获取信息失败！")
                }
            }

            override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {
                dismissLoadingDialog()
                Toast.makeText(context!!, "授权错误", Toast.LENGTH_SHORT).show()
            }

            override fun onCancel(share_media: SHARE_MEDIA, i: Int) {
                dismissLoadingDialog()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The result is forwarded to the SDK so that its authorization callbacks can complete
        // after its own screen returns.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the SDK hold on this activity and removes the EventBus registration made in
        // onCreate.
        UMShareAPI.get(this).release()
        unRegEventBus()
    }

}

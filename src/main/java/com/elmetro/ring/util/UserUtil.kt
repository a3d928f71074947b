package com.elmetro.ring.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.X5WebViewActivity
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.personal.BindInvitationActivity
import com.elmetro.ring.api.DrzApi
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.Follow
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.model.UserModel
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.view.WarningDialog
import com.google.gson.JsonObject
import com.tencent.imsdk.TIMCallBack
import com.tencent.imsdk.TIMConnListener
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMUserConfig
import com.tencent.imsdk.TIMUserStatusListener
import com.tencent.imsdk.TIMValueCallBack
import com.tencent.imsdk.ext.message.TIMConversationExt
import com.tencent.qcloud.presentation.event.MessageEvent
import com.tencent.qcloud.presentation.event.RefreshEvent
import com.tencent.qcloud.timchat.business.LoginBusiness
import com.tencent.qcloud.timchat.model.CustomMessage
import com.tencent.qcloud.timchat.model.PassthroughMessage
import com.tencent.qcloud.timchat.model.UserInfo
import com.tencent.qcloud.timchat.utils.PushUtil
import com.umeng.socialize.bean.SHARE_MEDIA
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

object UserUtil {

    @JvmField
    val instance = this

    // region — 本地用户模型缓存 ———————————————————————————————————

    fun loadUserModel() {
        val m = UserModel.instance
        m.userId     = AppUtil.getStringPref("user_id", "")
        m.nickname   = AppUtil.getStringPref("user_nickname", "")
        m.avatar     = AppUtil.getStringPref("user_avatar", "")
        m.gender     = AppUtil.getIntPref("user_gender", unknownGender)
        m.mobile     = AppUtil.getStringPref("user_mobile", "")
        m.userToken  = AppUtil.getStringPref("user_token", "")
        // Only status 1 counts as activated. The default -1 covers a missing value.
        m.isActivated  = AppUtil.getIntPref("user_status", -1) == 1
        // The value is compared as the string "1", so an empty or missing pref means not
        // prohibited.
        m.isProhibition = "1" == AppUtil.getStringPref("user_prohibition", "")
        m.loggedIn   = AppUtil.getBooleanPref("logged_in", false)
    }

    fun loadBindUserModel() {
        UserModel.instance.apply {
            // The bound user's gender is not loaded into the model. otherGender reads it straight
            // from prefs.
            bindUserId   = AppUtil.getStringPref("user_other_id", "")
            bindNickname = AppUtil.getStringPref("user_other_nickname", "")
            bindAvatar   = AppUtil.getStringPref("user_other_avatar", "")
        }
    }

    // endregion

    // region — 当前登录用户（从本地存储读取）——————————————

    val isLoggedIn: Boolean
        get() = AppUtil.getBooleanPref("logged_in", false)

    /**
     * Any non-empty login type counts as third-party.
     */
    val isThirdPlatformLogin: Boolean
        get() = !TextUtils.isEmpty(AppUtil.getStringPref("third_platform_login_type", ""))

    val userId: String
        get() = AppUtil.getStringPref("user_id", "")

    val userToken: String
        get() = AppUtil.getStringPref("user_token", "")

    val nickname: String
        get() = AppUtil.getStringPref("user_nickname", "")

    val defaultAvatarRes: Int
        get() = getDefaultAvatarResForGender(gender)

    val defaultOtherAvatarRes: Int
        get() = getDefaultAvatarResForGender(otherGender)

    /**
     * Only 2 maps to female. Every other value, including unknownGender (3), gets the male avatar.
     */
    fun getDefaultAvatarResForGender(gender: Int): Int =
        if (gender == 2) R.drawable.ic_default_avatar_female else R.drawable.ic_default_avatar_male

    val avatar: String
        get() = AppUtil.getStringPref("user_avatar", "")

    val otherAvatar: String
        get() = AppUtil.getStringPref("user_other_avatar", "")

    val otherUserId: String
        get() = AppUtil.getStringPref("user_other_id", "")

    val otherNickname: String
        get() = AppUtil.getStringPref("user_other_nickname", "")

    val gender: Int
        get() = AppUtil.getIntPref("user_gender", unknownGender)

    val unknownGender: Int
        get() = 3

    val otherGender: Int
        get() = AppUtil.getIntPref("user_other_gender", unknownGender)

    fun getGenderDrawable(context: Context, gender: Int): Drawable {
        val icon = context.resources.getDrawable(
            if (gender == 2) R.drawable.ic_user_female else R.drawable.ic_user_male
        )
        // Bounds are set to the drawable's minimum size, because views such as
        // TextView.setCompoundDrawables draw nothing without bounds.
        icon.setBounds(0, 0, icon.minimumWidth, icon.minimumHeight)
        return icon
    }

    val loginId: String
        get() = AppUtil.getStringPref("login_id", "")

    val mobile: String
        get() = AppUtil.getStringPref("user_mobile", "")

    val isActivated: Boolean
        get() = AppUtil.getIntPref("user_status", -1) == 1

    /**
     * When nothing has been saved, the default 2 reads as off.
     */
    val isLoveStatusOn: Boolean
        get() = AppUtil.getIntPref("user_state", defaultLoveStatus) == 1

    val defaultLoveStatus: Int
        get() = 2

    val isSuperDrz: Boolean
        get() = "1" == AppUtil.getStringPref("user_is_super_drz", "")

    val isSpaceDiff: Boolean
        get() = "1" == AppUtil.getStringPref("user_space_diff", "")

    val isSpaceUnbound: Boolean
        get() = "1" == AppUtil.getStringPref("user_space_unbind", "")

    val interestSelect: String
        get() = AppUtil.getStringPref("interestSelect", "")

    /**
     * "2" means second and "1" means first. Any other value, including empty, means neither.
     */
    val isTalentColumnSecond: Boolean
        get() = "2" == AppUtil.getStringPref("user_talent_column", "")

    val isTalentColumnFirst: Boolean
        get() = "1" == AppUtil.getStringPref("user_talent_column", "")

    val isProhibited: Boolean
        get() = "1" == AppUtil.getStringPref("user_prohibition", "")


    // function forms the callers use for the properties above
    @JvmName("userIdFun") fun getUserId() = userId
    @JvmName("nicknameFun") fun getNickname() = nickname
    @JvmName("avatarFun") fun getAvatar() = avatar
    @JvmName("otherUserIdFun") fun getOtherUserId() = otherUserId
    @JvmName("otherNicknameFun") fun getOtherNickname() = otherNickname
    @JvmName("otherAvatarFun") fun getOtherAvatar() = otherAvatar
    @JvmName("mobileFun") fun getMobile() = mobile
    @JvmName("userTokenFun") fun getUserToken() = userToken
    @JvmName("interestSelectFun") fun getInterestSelect() = interestSelect
    @JvmName("unknownGenderFun") fun getUnknownGender() = unknownGender
    @JvmName("isLoggedInFun") fun isLoggedIn() = isLoggedIn
    @JvmName("isActivatedFun") fun isActivated() = isActivated
    @JvmName("isThirdPlatformLoginFun") fun isThirdPlatformLogin() = isThirdPlatformLogin
    @JvmName("isTalentColumnFirstFun") fun isTalentColumnFirst() = isTalentColumnFirst
    @JvmName("isTalentColumnSecondFun") fun isTalentColumnSecond() = isTalentColumnSecond
    @JvmName("isProhibitedFun") fun isProhibited() = isProhibited

    // endregion

    // region — 登录 / 注销 ——————————————————————————————————————

    /** 登录成功后调用 */
    fun onLoginSuccess(user: User, bindUser: User, activity: Activity, loginId: String) {
        // All prefs, including logged_in, are written before JPush init and the profile refresh,
        // so those see the new session.
        saveUser(user)
        AppUtil.saveString("user_token", user.token)
        AppUtil.saveString("jpush_alias", user.jpushAlias)
        AppUtil.saveString("jpush_tag", user.jpushTags)
        AppUtil.saveString("login_id", loginId)
        AppUtil.saveBoolean("logged_in", true)
        saveBindUser(bindUser)

        AppUtil.initJPush(DringApplication.context.appContext)
        refreshPersonalInfo()

        // IM login is queued rather than run inline. It depends on user_id and user_status having
        // been written by saveUser above.
        DringApplication.executorService.submit {
            UserUtil.ensureTIMLogin { /* IM 登录完成回调 */ }
        }
    }

    fun clearSession() {
        // This wipes every pref, including IM sig/expiry and JPush alias/tag, not just the user
        // fields.
        AppUtil.clearPrefs()
    }

    /**
     * 本地注销：清除本地存储，如已登录 TIM 则同时注销
     */
    fun logoutLocal() {
        clearSession()
        AppUtil.initJPush(DringApplication.context.appContext)
        // isTIMLoggedIn reads the in-memory UserInfo, not prefs, so it still reflects the IM
        // session after clearSession has wiped storage.
        if (isTIMLoggedIn) logoutTIM()
    }

    fun loadTIMUserInfo() {
        UserInfo.getInstance().id = AppUtil.getStringPref("tencent_im_user_identifier", "")
        UserInfo.getInstance().userSig = AppUtil.getStringPref("tencent_im_user_sig", "")
        UserInfo.getInstance().userSigExpire =
            AppUtil.getStringPref("tencent_im_user_sig_expire", "")
    }

    /**
     * Both the in-memory IM id and the SDK's current login user must be non-empty. Clearing the id
     * alone is enough to make this false.
     */
    val isTIMLoggedIn: Boolean
        get() {
            val id = UserInfo.getInstance().id
            if (id == null || id.isEmpty()) return false
            val loginUser = TIMManager.getInstance().loginUser
            return loginUser != null && loginUser.isNotEmpty()
        }

    /**
     * 确保已登录 TIM：签名缺失或已过期时重新获取，否则在未登录时登录
     */
    fun ensureTIMLogin(onCall: () -> Unit) {
        // Users who are not activated (user_status != 1) skip IM entirely, and onCall is never
        // invoked for them.
        if (userId.isNotEmpty() && isActivated) {
            loadTIMUserInfo()
            val userSig = UserInfo.getInstance().userSig
            // The expiry is stored as Unix seconds in a string. For example, now = 1000 s and
            // expire = "999" means the sig is refetched. The empty-sig check short-circuits, so
            // the parse only runs when a sig exists.
            if (userSig.isNullOrEmpty()
                || (System.currentTimeMillis() / 1000) > Integer.parseInt(UserInfo.getInstance().userSigExpire)
            ) {
                // 签名失效：重新获取
                getTIMUserSig(onCall)
            } else {
                // onCall runs only on a success path. IM login errors and sig-fetch errors never
                // call it.
                if (!isTIMLoggedIn) loginToTIM(onCall) else onCall()
            }
        }
    }

    /**
     * 配置 TIM 状态与连接监听后异步登录 TIM
     */
    fun loginToTIM(onCall: () -> Unit) {
        if (userId.isEmpty()) return
        val userSig = UserInfo.getInstance().userSig
        if (userSig.isNullOrEmpty()) return

        // Status and connection listeners, plus the RefreshEvent and MessageEvent hooks, are
        // attached to the config before setUserConfig. Login starts only after that, so early
        // events are not missed.
        val config = TIMUserConfig().run {
            setUserStatusListener(object : TIMUserStatusListener {
                override fun onForceOffline() {
                    Logger.logMessage("receive force offline message")
                    onForceLogout()
                }
                override fun onUserSigExpired() {
                    onForceLogout()
                }
            })
            setConnectionListener(object : TIMConnListener {
                override fun onConnected() { Logger.log("onConnected") }
                override fun onDisconnected(i: Int, desc: String) {
                    Logger.log("onDisconnected")
                }
                override fun onWifiNeedAuth(name: String) { Logger.log("onWifiNeedAuth") }
            })
            RefreshEvent.getInstance().init(this)
            val msgEvent = MessageEvent.getInstance()
            msgEvent.init(this)
        }
        TIMManager.getInstance().setUserConfig(config)

        doAsync {
            try {
                LoginBusiness.loginIm(userId, UserInfo.getInstance().userSig, object : TIMCallBack {
                    override fun onSuccess() {
                        // The identifier is saved before loadTIMUserInfo, which makes UserInfo.id
                        // non-empty so isTIMLoggedIn can turn true.
                        AppUtil.saveString("tencent_im_user_identifier", userId)
                        loadTIMUserInfo()
                        importTIMUser()
                        PushUtil.getInstance()
                        MessageEvent.getInstance()
                        onCall()
                    }
                    override fun onError(i: Int, s: String?) {
                        Logger.logMessage("login failed. code: $i errmsg: $s")
                        // Only code 6208 forces a logout. Any other error is just logged, and the
                        // app stays signed in locally.
                        if (i == 6208) onForceLogout()
                    }
                })
            } catch (e: Exception) {
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    private fun getTIMUserSig(function: () -> Unit) {
        doAsync {
            try {
                LoginApi.getUserSig(object : CallbackListener {
                    override fun onSuccess(o: Any?, s: String?) {
                        uiThread {
                            // A null payload is ignored silently, and neither the login nor the
                            // callback runs.
                            if (o != null) {
                                val json = o as JsonObject
                                val sig = json.get("sig").asString
                                // Sig and expiry are persisted before loadTIMUserInfo, because
                                // loginToTIM reads the sig from UserInfo, not from the response.
                                AppUtil.saveString("tencent_im_user_sig", sig)
                                val expire = json.get("expire").asString
                                AppUtil.saveString("tencent_im_user_sig_expire", expire)
                                loadTIMUserInfo()
                                loginToTIM(function)
                            }
                        }
                    }
                    override fun onError(s: String?, i: Int) {
                        uiThread { AppUtil.showToastObject("获取失败...") }
                    }
                })
            } catch (e: Exception) {
                Logger.logDebug(e.localizedMessage)
            }
        }
    }

    private fun importTIMUser() {
        doAsync {
            try {
                LoginApi.importUser(object : CallbackListener {
                    override fun onSuccess(o: Any?, s: String?) {
                        uiThread { }
                    }
                    override fun onError(s: String?, i: Int) {
                        uiThread { AppUtil.showToastObject("导入失败..." + (s ?: "")) }
                    }
                })
            } catch (ignored: Exception) {
            }
        }
    }

    fun logoutTIM() {
        LoginBusiness.logout(object : TIMCallBack {
            override fun onSuccess() {}
            override fun onError(i: Int, s: String?) {}
        })
    }

    /**
     * 强制下线处理：清除 TIM 登录信息并执行本地注销
     */
    fun onForceLogout() {
        // The id is blanked before logoutLocal runs, so isTIMLoggedIn is false there and no IM
        // logout request is sent on a forced logout.
        UserInfo.getInstance().id = ""
        UserInfo.getInstance().userSig = ""
        UserInfo.getInstance().userSigExpire = ""
        MessageEvent.getInstance().clear()
        logoutLocal()
        // 发送注销事件
        postEvent(this, LogoutEvent())
    }

    // endregion

    // region — 个人信息刷新 —————————————————————————————————————

    fun refreshPersonalInfo() {
        // Only exceptions thrown synchronously by the call are caught. The result is not returned
        // to the caller.
        try {
            PersonalApi.getUserInfo()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    // endregion

    fun buildUser(): User {
        val user = User()
        user.userId = AppUtil.getStringPref("user_id", "")
        user.nickname = AppUtil.getStringPref("user_nickname", "")
        user.avatar = AppUtil.getStringPref("user_avatar", "")
        user.gender = AppUtil.getIntPref("user_gender", unknownGender)
        user.mobile = AppUtil.getStringPref("user_mobile", "")
        user.realname = AppUtil.getStringPref("user_realname", "")
        user.birth = AppUtil.getStringPref("user_birth", "")
        // The default here is 0, whereas other reads use -1. Both are non-1, so the user is
        // treated as not activated either way.
        user.status = AppUtil.getIntPref("user_status", 0)
        user.loveSign = AppUtil.getStringPref("user_sign", "")
        user.isSuperDrz = AppUtil.getStringPref("user_is_super_drz", "0")
        user.loveStatusValue = AppUtil.getIntPref("user_state", defaultLoveStatus).toString()
        return user
    }

    fun saveUser(user: User) {
        // 先用新值覆盖
        AppUtil.saveString("user_id", user.userId)
        AppUtil.saveString("user_nickname", user.nickname)
        AppUtil.saveString("user_avatar", user.avatar)
        AppUtil.saveInt("user_gender", user.gender)
        AppUtil.saveString("user_mobile", user.mobile)
        AppUtil.saveString("user_realname", user.realname)
        AppUtil.saveString("user_birth", user.birth)
        AppUtil.saveInt("user_status", user.status)
        AppUtil.saveString("user_sign", user.loveSign)
        AppUtil.saveString("user_is_super_drz", user.isSuperDrz)
        // An empty love status falls back to 2 (defaultLoveStatus, meaning off). A non-numeric
        // value makes Integer.valueOf throw.
        if (!TextUtils.isEmpty(user.loveStatusValue)) {
            AppUtil.saveInt("user_state", Integer.valueOf(user.loveStatusValue))
        } else {
            AppUtil.saveInt("user_state", 2)
        }
        AppUtil.saveString("user_prohibition", user.isProhibition)
        // 同步刷新 UserModel 单例
        loadUserModel()
    }

    fun saveBindUser(bindUser: User) {
        AppUtil.saveString("user_other_id", bindUser.userId)
        AppUtil.saveString("user_other_nickname", bindUser.nickname)
        AppUtil.saveString("user_other_avatar", bindUser.avatar)
        AppUtil.saveInt("user_other_gender", bindUser.gender)
        // 同步刷新 UserModel 单例
        loadBindUserModel()
    }

    fun unbindUser(context: Context) {
        DringUtil.showUnbindDialog(context, object : WarningDialog.OnWarningDialogListener {
            override fun onConfirm() {
                try {
                    SettingApi.unBindUser()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
    }

    fun clearBindData() {
        // Removing user_status makes isActivated false, since the read default is -1.
        AppUtil.removePref("user_status")
        AppUtil.removePref("user_bind_message")
        AppUtil.removePref("user_other_avatar")
        AppUtil.removePref("user_other_nickname")
    }

    fun markActivated() {
        // Setting status 1 makes isActivated true and lets ensureTIMLogin proceed.
        AppUtil.saveInt("user_status", 1)
        AppUtil.saveBoolean("user_bind_message", true)
        AppUtil.saveBoolean("logged_in", true)
        refreshPersonalInfo()
    }

    fun ensureActivity(activity: Activity) {
    }

    @JvmOverloads
    fun checkLogin(activity: Activity, requestCode: Int = RequestCode.code11, permissions: Array<String>? = null, grantResults: Array<String>? = null): Boolean {
        // Returns false after launching the login screen, so the caller should abort its action.
        // The result comes back under requestCode.
        if (!isLoggedIn) {
            val intent = Intent(activity, LoginActivity::class.java)
            activity.startActivityForResult(intent, requestCode)
            activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
            return false
        }
        return true
    }

    fun checkBindInvitation(activity: Activity): Boolean {
        if (!isActivated) {
            activity.startActivity(Intent(activity, BindInvitationActivity::class.java))
            activity.overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
            return false
        }
        return true
    }

    /**
     * 登录 + 绑定组合校验
     */
    fun checkLoginAndBind(activity: Activity): Boolean =
        checkLogin(activity) && checkBindInvitation(activity)

    fun buildShareUrl(shareMedia: SHARE_MEDIA, url: String): String {
        // An empty url yields an empty string rather than a bare query.
        if (TextUtils.isEmpty(url)) return ""
        // Platforms are compared by enum ordinal. Unlisted platforms produce an empty value,
        // "original=".
        val original = when (shareMedia.ordinal) {
            SHARE_MEDIA.WEIXIN.ordinal,
            SHARE_MEDIA.WEIXIN_CIRCLE.ordinal,
            SHARE_MEDIA.WEIXIN_FAVORITE.ordinal -> "wechat"
            SHARE_MEDIA.QQ.ordinal,
            SHARE_MEDIA.QZONE.ordinal -> "qq"
            SHARE_MEDIA.SINA.ordinal -> "sina"
            else -> ""
        }
        val sb = StringBuilder(url)
        if (url.contains("?")) sb.append("&") else sb.append("?")
        sb.append("original=").append(original)
        if (!url.contains("source=")) sb.append("&source=").append("android")
        return sb.toString()
    }

    /**
     * 打开真爱证书
     */
    fun openTrueLoveCertificate(activity: Activity) {
        val intent = Intent(activity, X5WebViewActivity::class.java)
        intent.putExtra("flag", "true_love_certificate")
        intent.putExtra("title", "真爱证书")
        intent.putExtra("url", AppUtil.getCertificateUrl() + "?source=3")
        AppUtil.openActivityByIntent(activity, intent)
    }

    /**
     * 打开玫瑰城堡
     */
    fun openRoseCastle(activity: Activity) {
        val intent = Intent(activity, X5WebViewActivity::class.java)
        intent.putExtra("flag", "rose_castle")
        intent.putExtra("title", "玫瑰城堡")
        intent.putExtra("url", AppUtil.activityBaseUrl + "flowers?source=3")
        intent.putExtra("share", false)
        intent.putExtra("shareInfo", buildRoseShareInfo())
        AppUtil.openActivityByIntent(activity, intent)
    }

    /**
     * 打开 DR玫瑰花培育宝典
     */
    fun openRoseCastleGuides(activity: Activity) {
        val intent = Intent(activity, X5WebViewActivity::class.java)
        intent.putExtra("flag", "rose_castle_guides")
        intent.putExtra("title", "DR玫瑰花培育宝典")
        intent.putExtra("url", AppUtil.activityBaseUrl + "flowers/rules?source=3")
        intent.putExtra("share", true)
        intent.putExtra("shareInfo", buildRoseShareInfo())
        AppUtil.openActivityByIntent(activity, intent)
    }

    /**
     * 打开兑换管理
     */
    fun openRoseExchange(activity: Activity) {
        val intent = Intent(activity, X5WebViewActivity::class.java)
        intent.putExtra("flag", "rose_castle_exchange")
        intent.putExtra("title", "兑换管理")
        intent.putExtra("url", AppUtil.activityBaseUrl + "flowers/exchange/manage?source=3")
        intent.putExtra("share", false)
        AppUtil.openActivityByIntent(activity, intent)
    }

    /** 构建玫瑰城堡分享信息 */
    fun buildRoseShareInfo(): ShareInfo {
        val info = ShareInfo()
        info.title = "快来玩可以兑换真玫瑰花的游戏"
        info.content = "我们都在玩种玫瑰，种满11朵玫瑰就能兑换11朵真玫瑰花，种的越多兑换越多"
        info.url = AppUtil.activityBaseUrl + "flowers/rules?source=3"
        info.sina = "我们都在玩种玫瑰，种满11朵玫瑰就能兑换11朵真玫瑰花，种的越多兑换越多"
        info.image = "https://static.company.example/comm/rose_castle_share_thumbnail.jpg"
        return info
    }

    fun requestFollow(type: Int, model: Follow, flag: Int) {
        try {
            DrzApi.follow(type, model, flag)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }
    }

    fun loadAvatar(context: Context, url: String?, view: ImageView) {
        // Null or empty falls back to the default avatar drawable.
        if (url == null || url.isEmpty()) {
            Glide.with(context).load(Integer.valueOf(R.drawable.ic_default_avatar))
                .apply(RequestOptions().centerCrop().transform(CropCircleTransformation(context))).into(view)
        } else if (url.startsWith("//")) {
            Glide.with(context).load("http:$url")
                .apply(RequestOptions().centerCrop().transform(CropCircleTransformation(context))).into(view)
        } else {
            Glide.with(context).load(url)
                .apply(RequestOptions().centerCrop().transform(CropCircleTransformation(context))).into(view)
        }
    }

    fun getUnreadCount(): Int {
        // Returns 0 when not logged into IM or when there is no C2C conversation with the bound
        // user. Only that one conversation is counted.
        if (!isTIMLoggedIn) return 0
        val conversation = TIMManager.getInstance()
            .getConversation(TIMConversationType.C2C, otherUserId) ?: return 0
        val timConv = TIMConversationExt(conversation)
        // The SDK count is a Long and is narrowed to Int here.
        return timConv.getUnreadMessageNum().toInt()
    }

    /**
     * 通知另一半：相册、印象、猜心有更新（PassthroughMessage 的自定义消息）
     */
    fun handleCustomMessage(msgType: CustomMessage.Type) {
        val type = PassthroughMessage.Type.values().firstOrNull { it.name == msgType.name } ?: return
        if (otherUserId.isEmpty()) return
        ensureTIMLogin {
            TIMManager.getInstance().getConversation(TIMConversationType.C2C, otherUserId)
                ?.sendMessage(PassthroughMessage(type).message, object : TIMValueCallBack<TIMMessage> {
                    override fun onSuccess(msg: TIMMessage?) {}
                    override fun onError(code: Int, desc: String?) {
                        Logger.logDebug(desc)
                    }
                })
        }
    }
}

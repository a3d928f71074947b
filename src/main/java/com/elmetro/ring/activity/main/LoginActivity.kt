/*
 * Runs the login screen, which offers account login with a mobile number or email and a password,
 * and login through QQ, WeChat or Weibo authorization. The login button and the password field's
 * done key call attemptLogin, which validates the input, sets loggingIn, shows a loading dialog
 * and sends the MD5 of the password through LoginApi. The platform buttons fetch a profile through
 * UMShareAPI and pass it to LoginApi.thirdPfLogin. Results arrive as EventBus events handled on
 * the main thread, which is why the bus is registered in onCreate and unregistered in onDestroy.
 */
package com.elmetro.ring.activity.main

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.view.KeyEvent
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.AppBaseActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.base.openClassFromContext
import com.elmetro.ring.activity.main.event.LoginAccountEvent
import com.elmetro.ring.activity.main.event.LoginByThirdPlatformEvent
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.personal.ResetPasswordActivity
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import com.elmetro.ring.view.ClearEditText
import com.elmetro.ring.view.LoadingDialog
import com.elmetro.ring.view.listener.OnEditorActionDoneListener
import com.dratadex.drz.util.MD5
import com.github.glomadrian.grav.GravView
import com.umeng.socialize.UMAuthListener
import com.umeng.socialize.UMShareAPI
import com.umeng.socialize.UMShareConfig
import com.umeng.socialize.bean.SHARE_MEDIA
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

@Suppress("DEPRECATION")
class LoginActivity : BaseActivity() {
    /**
     * Guards against a second account login while one is in flight. attemptLogin sets it; the
     * account result event and the back key in the loading dialog clear it.
     */
    private var loggingIn = false

    /**
     * Read from the launching intent and forwarded to the register screen. After a successful
     * login it also decides whether MainActivity is opened before this screen finishes.
     */
    private var fromInterestSelect = false
    private var shareApi: UMShareAPI? = null
    private var user = User()
    /**
     * Filled by validateInput with trimmed text. The result handlers read it later to choose
     * login_type and pass it to onLoginSuccess.
     */
    private var loginId = ""
    private var password = ""

    // 生命周期

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        regEventBus()
        val title = getString(R.string.member_login)
        initToolbar(title)
        // If the extra is absent, the flag keeps its default of false.
        if (intent != null && intent.hasExtra("from_interest_select")) {
            fromInterestSelect = intent.getBooleanExtra("from_interest_select", false)
        }

        // Runs before initUI so shareApi is already set when a platform button is tapped;
        // authPlatform dereferences it with !!.
        initShareConfig()
        initUI()
    }

    // 初始化UI
    fun initUI() {
        findViewById<TextView>(R.id.btn_register).bindNoDoubleClickListener {
            val intent = Intent(context, RegisterActivity::class.java)
                .putExtra("from_interest_select", fromInterestSelect)
            startUI(intent)
        }
        findViewById<TextView>(R.id.btn_login).bindNoDoubleClickListener {
            attemptLogin()
        }
        // The keyboard's done action takes the same path as the login button, so the loggingIn
        // guard covers both.
        findViewById<ClearEditText>(R.id.et_login_pwd).setOnEditorActionListener(object :
                OnEditorActionDoneListener() {
            override fun onActionDone() {
                attemptLogin()
            }
        })
        findViewById<Button>(R.id.tv_forgot_pwd).bindNoDoubleClickListener {
            openClassFromContext(this@LoginActivity, ResetPasswordActivity::class.java)
        }
        findViewById<ImageButton>(R.id.btn_login_qq).bindNoDoubleClickListener {
            authPlatform(SHARE_MEDIA.QQ)
        }
        findViewById<ImageButton>(R.id.btn_login_wechat).bindNoDoubleClickListener {
            authPlatform(SHARE_MEDIA.WEIXIN)
        }
        findViewById<ImageButton>(R.id.btn_login_sina).bindNoDoubleClickListener {
            authPlatform(SHARE_MEDIA.SINA)
        }
    }

    //显示登录加载框
    override fun showLoadingDialog(msg: String) {
        super.showLoadingDialog(msg)
        val loadingDialog = loadingDialog
        // Pressing back during an account login cancels the calls tagged "userLogin", the same tag
        // requestLogin uses, and clears loggingIn so the user can try again. On the third-party
        // path loggingIn is false, so back does nothing here.
        loadingDialog?.setKeyBackListener(object : LoadingDialog.DialogOnKeyBackListener {
            override fun onKeyBack(keyCode: Int, event: KeyEvent) {
                if (loggingIn) {
                    RetrofitApi.getInstance().cancelCalls("userLogin")
                    loggingIn = false
                }
            }
        })
    }

    // 尝试登录
    private fun attemptLogin() {
        //判断是否在登陆中
        if (loggingIn || !validateInput()) {
            // Checking loggingIn first means validateInput, and its toasts, are skipped while a
            // request is pending.
            return
        }
        // 标识为正在登录中
        loggingIn = true
        // 隐藏输入法
        InputTool.hideSoftInput(context, findViewById<ClearEditText>(R.id.et_login_pwd).windowToken)

        // 显示加载框，并执行登录请求
        showLoadingDialog("登录中...")
        requestLogin()
    }

    // 验证登录输入内容
    private fun validateInput(): Boolean {
        var isInputCorrect = true
        // Both values are stored in fields because requestLogin and the result handler read them
        // after this method returns.
        loginId = findViewById<ClearEditText>(R.id.et_login_id).text.toString().trim()
        password = findViewById<ClearEditText>(R.id.et_login_pwd).text.toString().trim()
        // The checks run in order, and only the first failure is toasted. For example, "abc" is
        // not empty but is neither a mobile number nor an email, so the user sees
        // please_input_login_id_correct and the password is never checked.
        if (Utils.isNullOrEmpty(loginId)) {
            toast(getString(R.string.please_input_login_id))
            isInputCorrect = false
        } else if (!Utils.isMobile(loginId) && !Utils.isEmail(loginId)) {
            toast(getString(R.string.please_input_login_id_correct))
            isInputCorrect = false
        } else if (Utils.isNullOrEmpty(password)) {
            toast(getString(R.string.please_input_login_pwd))
            isInputCorrect = false
        } else if (!Utils.isValidPassword(password)) {
            toast(getString(R.string.please_input_login_pwd_correct))
            isInputCorrect = false
        }

        return isInputCorrect
    }

    // 请求登录 ======

    private fun requestLogin() {
        try {
            // Only the MD5 hash of the password is sent. Any exception thrown here or by doLogin
            // is only logged.
            val md5Password = MD5.encode(password)
            LoginApi.doLogin("userLogin", loginId, md5Password)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    private fun initShareConfig() {
        val umShareConfig = UMShareConfig()
        // Set on the config before it is applied to shareApi, so it affects every later
        // getPlatformInfo call.
        umShareConfig.isNeedAuthOnGetUserInfo = true
        shareApi = UMShareAPI.get(this)
        shareApi?.setShareConfig(umShareConfig)
    }

    private fun authPlatform(shareMedia: SHARE_MEDIA) {
        val content = getString(R.string.wait_tips)
        showLoadingDialog(content)
        shareApi!!.getPlatformInfo(this, shareMedia, object : UMAuthListener {
            override fun onStart(share_media: SHARE_MEDIA) {

            }

            override fun onComplete(platform: SHARE_MEDIA, i: Int, map: Map<String, String>?) {
                // Without a profile map the dialog is closed, a toast is shown and no login
                // request is sent.
                if (map == null) {
                    dismissLoadingDialog()
                    toast("获取信息失败！")
                    return
                }
                // 只记录字段名，不记录授权凭据等内容
                Logger.log(map.keys.toString())
                val userInfo = User()
                val name = map["name"]
                userInfo.nickname = name ?: ""
                // Gender maps "男" to 1, any other non-empty value to 2 (for example "女" gives 2),
                // and a missing or empty value to 1.
                val gender = map["gender"]
                if (!TextUtils.isEmpty(gender)) {
                    userInfo.gender = if ("男" == gender) 1 else 2
                } else {
                    userInfo.gender = 1
                }

                val iconUrl = map["iconurl"]
                userInfo.avatar = iconUrl ?: ""
                val uid = map["uid"]
                userInfo.openId = uid ?: ""
                // Platforms are matched by ordinal to the type strings "qq", "weixin" and "weibo".
                // Any other platform sends no request.
                if (platform.ordinal == SHARE_MEDIA.QQ.ordinal) {
                    loginWithThirdParty(userInfo, "qq")
                } else if (platform.ordinal == SHARE_MEDIA.WEIXIN.ordinal) {
                    loginWithThirdParty(userInfo, "weixin")
                } else if (platform.ordinal == SHARE_MEDIA.SINA.ordinal) {
                    loginWithThirdParty(userInfo, "weibo")
                }

            }

            // An authorization error closes the dialog and shows a toast; a cancel closes it
            // silently.
            override fun onError(share_media: SHARE_MEDIA, i: Int, throwable: Throwable) {
                //授权失败
                dismissLoadingDialog()
                toast("授权错误")
            }

            override fun onCancel(share_media: SHARE_MEDIA, i: Int) {
                dismissLoadingDialog()
            }
        })
    }

    fun loginWithThirdParty(userInfo: User, type: String) {
        try {
            // Exceptions are only logged; the outcome arrives later as a
            // LoginByThirdPlatformEvent.
            LoginApi.thirdPfLogin(userInfo.openId, type, userInfo.nickname, userInfo.gender, userInfo.avatar)
        } catch (e: Exception) {
            Logger.logDebug(e.localizedMessage)
        }

    }

    // ============================= 登录请求的事件监听处理 ===============================

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginAccountEvent) {
        // Cleared before the status is checked, so the user can retry after a success or a
        // failure.
        loggingIn = false
        // Success means the event status equals RetrofitApi's success code. Otherwise
        // event.message is shown.
        if (user != null && event.status == RetrofitApi.getSuccessCode()) {

            user = event.user ?: User()
            val pu = event.previousUser ?: User()
            UserUtil.onLoginSuccess(user, pu, this, loginId)
            // The login type is taken from the format of the entered id, and the mobile check wins
            // before the email check.
            if (Utils.isMobile(loginId)) {
                AppUtil.saveString("login_type", "mobile")
            } else if (Utils.isEmail(loginId)) {
                AppUtil.saveString("login_type", "email")
            }

            // 登录前选过兴趣话题时，登录后提交
            if (UserUtil.isLoggedIn()) {
                val lastInterest = UserUtil.getInterestSelect()
                if (lastInterest != null && lastInterest.isNotEmpty()) {
                    // Saving the topics is posted to the main looper, so it runs after this
                    // handler returns. It only happens when an interest selection is stored and
                    // the user is now logged in.
                    Handler().post(Runnable {
                        QuestionApi.saveInterestTopics()
                    })
                }
            }
            // The LoginEvent carries the request code (0 if absent) and the params and data arrays
            // from the launching intent, so the screen that asked for login can resume its
            // request.
            postEvent(this, LoginEvent(
                AppBaseActivity.USER_LOGIN_EVENT_ACTION,
                intent.getIntExtra(AppBaseActivity.LOGIN_REQUEST_CODE, 0),
                intent.getStringArrayExtra(AppBaseActivity.LOGIN_REQUEST_PARAMS),
                intent.getStringArrayExtra(AppBaseActivity.LOGIN_REQUEST_DATA)))

            // MainActivity is only started when the user came from interest selection; this screen
            // finishes either way.
            if (fromInterestSelect) {
                startUI(Intent(this, MainActivity::class.java))
            }
            finish()
        } else {
            AppUtil.showToastObject(event.message)
        }

        // Runs on both branches, so the dialog closes whatever the outcome.
        dismissLoadingDialog()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginByThirdPlatformEvent) {
        if (user != null && event.status == RetrofitApi.getSuccessCode()) {
            // The platform type is stored under two keys: third_platform_login_type and the shared
            // login_type.
            AppUtil.saveString("third_platform_login_type", event.platformType)
            AppUtil.saveString("login_type", event.platformType)
            user = event.loginUser ?: User()
            val pu = event.boundUser ?: User()
            UserUtil.onLoginSuccess(user, pu, this, loginId)

            if (UserUtil.isLoggedIn()) {
                val lastInterest = UserUtil.getInterestSelect()
                if (lastInterest != null && lastInterest.isNotEmpty()) {
                    // Unlike the account path, this save runs right away rather than being posted.
                    QuestionApi.saveInterestTopics()
                }
            }
            postEvent(this, LoginEvent(
                AppBaseActivity.USER_LOGIN_EVENT_ACTION,
                intent.getIntExtra(AppBaseActivity.LOGIN_REQUEST_CODE, 0),
                intent.getStringArrayExtra(AppBaseActivity.LOGIN_REQUEST_PARAMS),
                intent.getStringArrayExtra(AppBaseActivity.LOGIN_REQUEST_DATA)
            ))
            if (fromInterestSelect) {
                startUI(Intent(this, MainActivity::class.java))
            }
            finish()
        } else {
            // On failure this path shows event.token, not a message.
            AppUtil.showToastObject(event.token)
        }

        dismissLoadingDialog()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The platform authorization comes back through onActivityResult, so forwarding it lets
        // the UMAuthListener in authPlatform receive the result.
        shareApi?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        // The animation view is stopped and the dialog closed before super.onDestroy. The event
        // bus is then unregistered and the UMShareAPI instance released.
        val gravView = findViewById<GravView>(R.id.grav)
        gravView?.stop()
        dismissLoadingDialog()
        super.onDestroy()
        unRegEventBus()
        UMShareAPI.get(this).release()
    }
}

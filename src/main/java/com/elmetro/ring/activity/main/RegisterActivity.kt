/*
 * Registers a user by mobile number. The user requests an SMS code, which starts a countdown, then
 * submits the validated form. LoginApi calls only send the requests; their results come back as
 * EventBus events, handled on the main thread. This is why the activity registers with EventBus in
 * onCreate and unregisters in onDestroy. On a successful registration the user is logged in,
 * chosen interest topics are saved, and a LoginEvent carrying the caller's request extras is
 * posted. The screen may then open the main screen, and it finishes.
 */
package com.elmetro.ring.activity.main

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.Spannable
import android.text.Selection
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.AppBaseActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.LoginEvent
import com.elmetro.ring.activity.main.event.RegisterEvent
import com.elmetro.ring.activity.main.event.RegisterVerifyCodeEvent
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClick
import kotlinx.android.synthetic.main.register.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

/**
 * 注册
 *
 */
class RegisterActivity : BaseActivity() {
    private var agreedProtocol = false  //是否同意协议
    private var passwordVisible = false  //密码是否可见

    //上一个界面是否来自兴趣选择界面，如果由兴趣选择界面跳转过来，则注册成功后回到首页
    private var fromInterestSelect = false

    /**
     * This starts as a non-null User, so the success handler's let block runs. There it is
     * replaced by the event's user, or by a fresh User when the event has none.
     */
    private var user: User? = User()
    /**
     * The checks fill these three fields with trimmed input, and the request methods read them
     * afterwards.
     */
    private var mobile = ""
    private var password = ""
    private var verifyCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This registration is needed for the @Subscribe handlers below to receive events.
        // onDestroy removes it.
        EventBus.getDefault().register(this)
        setContentView(R.layout.register)

        val text = getString(R.string.join_drz)
        initToolbar(text)
        val extras = getString(R.string.submit)
        showRight(extras)

        // When the extra is absent, the flag stays false and the screen simply finishes after
        // success.
        if (intent != null && intent.hasExtra("from_interest_select")) {
            fromInterestSelect = intent.getBooleanExtra("from_interest_select", false)
        }

        initUI()
    }

    fun initUI() {
        tv_protocol.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        tv_protocol.paint.isAntiAlias = true

        // The checkbox starts checked, so the agreement check passes unless the user unchecks it.
        cb_protocol.isChecked = true

        //打开服务协议
        tv_protocol.bindNoDoubleClick {
            openProtocol()
        }

        //发送验证码
        btn_get_code.bindNoDoubleClick {
            requestVerifyCode()
        }

        //切换密码是否可见
        btn_pwd_visible.bindNoDoubleClick {
            togglePasswordVisibility()
        }

        //注册
        tv_right?.bindNoDoubleClick {
            submitRegister()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops further onTick calls from touching btn_get_code after the screen
        // is gone.
        codeTimer.cancel()
        dismissLoadingDialog()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    /** 打开协议 */
    fun openProtocol() {
        var intent = Intent(context, X5WebViewActivity::class.java)
                .putExtra("title", "VJ族会员服务协议")
                .putExtra("url", "http://passport.velora.example/m/statement.html")
        startUI(intent)
    }

    /** 输入表单验证，进行获取验证码的请求 */
    fun requestVerifyCode() {
        // The countdown starts as soon as the request is sent, not when it succeeds. A failure
        // event cancels it and re-enables the button.
        if (checkMobile()) {
            requestSmsCode()
            codeTimer.start()
        }
    }

    /** 输入表单验证，进行注册的请求 */
    fun submitRegister() {
        if (checkRegisterInput()) {
            doRegister()
        }
    }

    /** 注册验证码的倒计时 */
    private val codeTimer = object : CountDownTimer(120000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            btn_get_code.isEnabled = false
            btn_get_code.text = "${millisUntilFinished / 1000}秒后可重发"
            btn_get_code.setTextColor(resources.getColor(R.color.intro_color))
        }

        override fun onFinish() {
            resetGetCodeButton()
        }
    }

    private fun resetGetCodeButton() {
        btn_get_code.isEnabled = true
        btn_get_code.text = resources.getString(R.string.get_verifycode)
        btn_get_code.setTextColor(resources.getColor(R.color.main_theme_color))
    }

    /** 切换密码是否可见 */
    fun togglePasswordVisibility() {
        if (passwordVisible) {
            // Hiding uses the text class plus the password variation. Showing sets only the
            // visible-password variation. passwordVisible records which state is active.
            et_password.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            btn_pwd_visible.setImageResource(R.drawable.ic_visibility_grey)
            passwordVisible = false
        } else {
            et_password.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            btn_pwd_visible.setImageResource(R.drawable.ic_visibility)
            passwordVisible = true
        }

        //光标移到输入内容末尾
        val text = et_password.text
        if (text is Spannable)
            Selection.setSelection(text, text.length)
    }

    /**
     * 验证手机号
     */
    private fun checkMobile(): Boolean {
        // The trim predicate removes spaces and any control characters below them from both ends.
        mobile = et_mobile.text.toString().trim { it <= ' ' }
        if (Utils.isNullOrEmpty(mobile)) {
            toast(getString(R.string.please_input_register_mobile))
            return false
        }

        if (!Utils.isMobile(mobile)) {
            toast(getString(R.string.please_input_register_mobile_correct))
            return false
        }
        return true
    }

    /**
     * 验证手机号、验证码、密码及协议
     */
    private fun checkRegisterInput(): Boolean {
        // checkMobile runs first, so mobile is refreshed on every submit. The remaining checks run
        // in order (code, password, agreement), and the first failure shows its toast and returns
        // false.
        if (checkMobile()) {
            password = et_password.text.toString().trim { it <= ' ' }
            verifyCode = et_verify_code.text.toString().trim { it <= ' ' }
            agreedProtocol = cb_protocol.isChecked

            if (Utils.isNullOrEmpty(verifyCode)) {
                toast(getString(R.string.please_input_verify_code))
                return false
            }
            if (!Utils.isCode(verifyCode)) {
                toast(getString(R.string.please_input_verify_code_correct))
                return false
            }
            if (Utils.isNullOrEmpty(password)) {
                toast(getString(R.string.please_input_login_pwd))
                return false
            }
            if (!Utils.isValidPassword(password)) {
                toast(getString(R.string.please_input_login_pwd_correct))
                return false
            }
            if (!agreedProtocol) {
                toast(getString(R.string.please_read_register_rule))
                return false
            }
            return true
        }
        return false
    }

    /** 获取验证码 */
    private fun requestSmsCode() {
        // The loading dialog is dismissed by the RegisterVerifyCodeEvent handler, not here.
        showLoadingDialog(getString(R.string.wait_tips))

        try {
            LoginApi.getVerifyCode(mobile, "0")
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    /** 注册 */
    private fun doRegister() {
        try {
            showLoadingDialog(getString(R.string.wait_tips))
            // The same password is passed twice, as both password arguments.
            LoginApi.doRegister(mobile, password, password, verifyCode)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: RegisterVerifyCodeEvent) {
        dismissLoadingDialog()
        if (event.type != RetrofitApi.getSuccessCode()) {
            AppUtil.showToastObject(event.phone)

            codeTimer.cancel()
            resetGetCodeButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: RegisterEvent) {
        dismissLoadingDialog()
        if (event.resultCode == RetrofitApi.getSuccessCode()) {
            user?.let {
                user = event.user ?: User()

                // The login helper receives the registered user, a new empty User, this activity
                // and the user's mobile.
                UserUtil.onLoginSuccess(user!!, User(), this, user!!.mobile)

                //如果选择了兴趣模块，注册成功后再提交兴趣选择
                if (UserUtil.isLoggedIn() && !UserUtil.getInterestSelect().isNullOrEmpty()) {
                    QuestionApi.saveInterestTopics()
                }

                //登录成功后，通知界面可进行跳转等操作
                EventBus.getDefault().post(LoginEvent(AppBaseActivity.USER_LOGIN_EVENT_ACTION,
                        intent.getIntExtra(AppBaseActivity.LOGIN_REQUEST_CODE, 0),
                        intent.getStringArrayExtra(AppBaseActivity.LOGIN_REQUEST_PARAMS),
                        intent.getStringArrayExtra(AppBaseActivity.LOGIN_REQUEST_DATA)))

                //如果是由兴趣模块跳转而来，注册成功后进入首页
                if (fromInterestSelect)
                    startUI(Intent(this, MainActivity::class.java))
                finish()  //注册成功后关闭当前注册界面
            } ?: let {
                // This is reached only if user were null, and it shows the server message.
                AppUtil.showToastObject(event.message)
            }
        } else {
            // On failure the server's message is shown. The dialog is already dismissed and the
            // form stays open so the user can correct it.
            AppUtil.showToastObject(event.message)
        }
    }
}

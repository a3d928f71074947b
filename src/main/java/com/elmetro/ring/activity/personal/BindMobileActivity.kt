/*
 * Binds a phone number to the current account through two server round trips, each answered by an
 * EventBus event handled on the main thread. Tapping the code button checks the number with step
 * 0; depending on the answer, it then requests an SMS code and starts a 120 second countdown. The
 * code response sets smsSent and records in regState whether a password is needed. Tapping the
 * bind text then checks the number and code with step 1, and that answer routes to either
 * PersonalApi.bindMobile or SettingApi.newBindThirdPlatform. Their result events save the number
 * and leave the screen.
 */
package com.elmetro.ring.activity.personal

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.BindMobileEvent
import com.elmetro.ring.activity.main.event.BindThirdPlatformEvent
import com.elmetro.ring.activity.main.event.CheckMobileEvent
import com.elmetro.ring.activity.main.event.MessageEvent
import com.elmetro.ring.activity.main.event.RegisterVerifyCodeEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.toast

class BindMobileActivity : BaseActivity() {
    /**
     * Filled from the trimmed inputs by validateMobile and validateVerifyCode; later API calls
     * read these fields, not the text boxes, so they send the values from the last validation.
     */
    private var mobile: String = ""
    private var verifyCode: String = ""
    /**
     * Set only by bindWithPassword while the password row is on screen; otherwise it keeps its
     * earlier value.
     */
    private var password: String = ""

    /**
     * Chooses the call in submitBinding: "0" sends bindMobile with the password, "1" uses the
     * third-platform bind. Any other value means only the loading dialog is shown.
     */
    var regState = "1"
    /**
     * Once true it stays true for the life of the screen; nothing here sets it back to false.
     */
    private var smsSent: Boolean = false

    fun setSmsSent(value: Boolean) { smsSent = value }
    fun isSmsSent(): Boolean = smsSent


    /**
     * Event bus registration here is paired with unRegEventBus in onDestroy.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_mobile_bind)
        initToolbar("会员手机号")
        val rightText = getString(R.string.bind)
        showRight(rightText)

        initViews()
        regEventBus()
    }

    private fun initViews() {
        val et = findViewById<EditText>(R.id.et_password)
        et.hint = "设置登录密码"
        // Binding is refused with a toast until a code request has succeeded.
        tv_right?.bindNoDoubleClickListener {
            if (isSmsSent()) {
                bindWithPassword()
            } else {
                toast("您还没进行短信验证")
            }
        }
        findViewById<Button>(R.id.btn_get_code).bindNoDoubleClickListener {
            sendMobileCode()
        }
    }

    /**
     * Step 0 sends the number with an empty code. The CheckMobileEvent answer decides whether an
     * SMS is requested.
     */
    fun sendMobileCode() {
        if (!validateMobile()) return

        PersonalApi.checkMobile(mobile, "", 0)
    }

    /**
     * Re-reads and rechecks the number, so edits made while a dialog was open are picked up. The
     * countdown starts at once, before the server answers; a failed answer cancels it in the
     * RegisterVerifyCodeEvent handler.
     */
    fun requestCodeAndCountdown() {
        if (!validateMobile()) return

        sendLoginCode()
        countDownTimer.start()
    }

    /**
     * Runs for 120000 ms in 1000 ms steps. The label shows whole seconds by integer division, so
     * 59500 ms left shows 59. The button stays disabled until onFinish or resetCodeButton.
     */
    private val countDownTimer = object : CountDownTimer(120000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            findViewById<Button>(R.id.btn_get_code).isEnabled = false
            findViewById<Button>(R.id.btn_get_code).text = (millisUntilFinished / 1000).toString() + "秒后可重发"
            findViewById<Button>(R.id.btn_get_code).setTextColor(resources.getColor(R.color.intro_color))
        }

        override fun onFinish() {
            resetCodeButton()
        }
    }

    /**
     * Restores the default label, colour and enabled state; used both when the timer finishes and
     * when the code request fails.
     */
    private fun resetCodeButton() {
        findViewById<Button>(R.id.btn_get_code).isEnabled = true
        findViewById<Button>(R.id.btn_get_code).text = getString(R.string.get_verifycode)
        findViewById<Button>(R.id.btn_get_code).setTextColor(resources.getColor(R.color.main_theme_color))
    }

    /**
     * The password is required only when pwd_layout is on screen, which the code response turns on
     * for reg "0". validateVerifyCode rechecks the number too. The server answer arrives as a
     * CheckMobileEvent with step 1.
     */
    fun bindWithPassword() {
        // 如果密码输入框可见，则校验密码输入
        val pwdLayout = findViewById<LinearLayout>(R.id.pwd_layout)
        if (pwdLayout.isShown) {
            val et = findViewById<EditText>(R.id.et_password)
            password = et.text.toString().trim { it <= ' ' }
            if (password.isEmpty()) {
                showBindFailDialog("请输入密码")
                return
            }
        }
        if (validateVerifyCode())
            PersonalApi.checkMobile(mobile, verifyCode, 1)
    }

    /**
     * The empty check runs before the format check, so an empty field gets its own message. Each
     * failure shows the bind-fail dialog and returns false. The trim drops leading and trailing
     * spaces and control characters before mobile is overwritten.
     */
    private fun validateMobile(): Boolean {
        val et = findViewById<EditText>(R.id.et_mobile)
        mobile = et.text.toString().trim { it <= ' ' }
        when {
            Utils.isNullOrEmpty(mobile) -> {
                val tip = getString(R.string.please_input_register_mobile)
                showBindFailDialog(tip)
                return false
            }

            !Utils.isMobile(mobile) -> {
                val tip = getString(R.string.please_input_register_mobile_correct)
                showBindFailDialog(tip)
                return false
            }

            else -> {
                return true
            }
        }
    }

    /**
     * The number is checked first, so an invalid number stops here before the code field is read.
     */
    private fun validateVerifyCode(): Boolean {
        if (!validateMobile()) {
            return false
        }
        val et = findViewById<EditText>(R.id.et_verify_code)
        verifyCode = et.text.toString().trim { it <= ' ' }
        when {
            Utils.isNullOrEmpty(verifyCode) -> {
                val tip = getString(R.string.please_input_verify_code)
                showBindFailDialog(tip)
                return false
            }

            !Utils.isCode(verifyCode) -> {
                val tip = getString(R.string.please_input_verify_code_correct)
                showBindFailDialog(tip)
                return false
            }

            else -> {
                return true
            }
        }
    }

    /**
     * The loading dialog opened here is dismissed by the RegisterVerifyCodeEvent handler. An
     * exception thrown while starting the request is only logged.
     */
    private fun sendLoginCode() {
        val tip = getString(R.string.wait_tips)
        showLoadingDialog(tip)
        try {
            LoginApi.getVerifyCode(mobile, "1")
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    /**
     * Opens the loading dialog that the BindMobileEvent or BindThirdPlatformEvent handler later
     * dismisses.
     */
    private fun submitBinding() {
        try {
            val tip = getString(R.string.wait_tips)
            showLoadingDialog(tip)

            if (regState == "0") {
                PersonalApi.bindMobile(mobile, password, verifyCode)
            } else if (regState == "1") {
                bindMobileSetting()
            }
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    /**
     * Sends the number with the type "mobile"; the result arrives as BindThirdPlatformEvent.
     */
    private fun bindMobileSetting() {
        try {
            SettingApi.newBindThirdPlatform(mobile, "mobile", "")
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Returns early if the screen is already closing. It saves the number, broadcasts
     * change.mobile.event.action and shows the success dialog. It leaves after 4000 ms whether or
     * not the dialog is confirmed.
     */
    private fun onBindSuccess() {
        if (this.isFinishing) return
        AppUtil.saveString("user_mobile", mobile)
        postEvent(MessageEvent("change.mobile.event.action", null))
        showWarningDialog("绑定成功")
        tv_right?.postDelayed({
            back()
        }, 4000)
    }

    /**
     * Cancelling the timer stops onTick from touching views after the screen is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        countDownTimer.cancel()
        unRegEventBus()
    }

    /**
     * Confirming dismisses any loading dialog and leaves the screen.
     */
    fun showWarningDialog(content: String) {
        val mContentView = LayoutInflater.from(this).inflate(R.layout.dialog_with_two_btn, null)
        CustomDialog(this@BindMobileActivity,
                mContentView, "温馨提示", content, "继续", "取消", object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {
                dismissLoadingDialog()
                back()
            }
        }).show()
    }

    fun showBindFailDialog(content: String) {
        val mContentView = LayoutInflater.from(this).inflate(R.layout.dialog_with_no_btn, null)
        CustomDialog(this@BindMobileActivity,
                mContentView, "绑定失败", content, "继续", "取消", object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {
                // do nothing
            }
        }).show()
    }

    /**
     * On a step 0 success, reg "0" requests the code at once, while reg "1" first shows the server
     * message and requests the code only on confirm. On step 1, reg "0" goes through
     * submitBinding, which picks the call by regState, while reg "1" calls the third-platform bind
     * directly. regCode is asserted non-null on every success path. Any failure shows
     * event.message.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CheckMobileEvent) {
        if (event.code == RetrofitApi.SUCCESS_CODE) {
            if (event.step == 0) {
                if (event.regCode!!.reg == "0") {
                    //send verify code
                    requestCodeAndCountdown()
                } else if (event.regCode!!.reg == "1") {
                    val mContentView = LayoutInflater.from(this).inflate(R.layout.dialog_with_two_btn, null)
                    CustomDialog(this@BindMobileActivity,
                            mContentView, "温馨提示", event.regCode!!.msg, "继续", "取消", object : CustomDialog.OnCustomDialogListener {
                        override fun onConfirm() {
                            requestCodeAndCountdown()
                        }
                    }).show()
                }
            } else if (event.step == 1) {
                if (event.regCode!!.reg == "0") {
                    submitBinding()
                } else if (event.regCode!!.reg == "1") {
                    bindMobileSetting()
                }
            }
        } else {
            val mContentView = LayoutInflater.from(this).inflate(R.layout.dialog_with_no_btn, null)
            CustomDialog(this@BindMobileActivity,
                    mContentView, "绑定失败", event.message, "继续", "取消", object : CustomDialog.OnCustomDialogListener {
                override fun onConfirm() {
                    // do nothing
                }
            }).show()
        }
    }

    /**
     * Success is judged by comparing platformType with SUCCESS_CODE. The number is saved after
     * back() is called.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindThirdPlatformEvent) {
        dismissLoadingDialog()
        if (event.platformType == RetrofitApi.SUCCESS_CODE) {
            AppUtil.showToastObject("绑定成功！")
            back()
            AppUtil.saveString("user_mobile", mobile)
        } else {
            showBindFailDialog(event.message + "")
        }
    }

    /**
     * On failure, event.phone is shown as the message, and the countdown is stopped so a code can
     * be requested again at once.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RegisterVerifyCodeEvent) {
        dismissLoadingDialog()
        if (event.type == RetrofitApi.SUCCESS_CODE) {
            // Only a successful code response unlocks the bind button in initViews.
            smsSent = true
            // reg "0" needs a login password, so the password row is shown. reg "1" hides it, and
            // bindWithPassword then skips the password check.
            if (event.regCode?.reg == "0") {
                regState = "0"
                Toast.makeText(this, "请设置绑定手机的登录密码", Toast.LENGTH_LONG).show()
                findViewById<LinearLayout>(R.id.pwd_layout).visibility = View.VISIBLE
            } else if (event.regCode?.reg == "1") {
                regState = "1"
                findViewById<LinearLayout>(R.id.pwd_layout).visibility = View.GONE
            }
        } else {
            showBindFailDialog(event.phone ?: "")
            countDownTimer.cancel()
            resetCodeButton()
        }
    }


    /**
     * Answers PersonalApi.bindMobile, which is reached only through submitBinding with regState
     * "0".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindMobileEvent) {
        dismissLoadingDialog()
        if (event.code == RetrofitApi.SUCCESS_CODE) {
            // 保存绑定的手机号
            onBindSuccess()

        } else {
            showBindFailDialog(event.message ?: "")
        }
    }

}

/*
 * Lets the user replace the account's mobile number by checking the typed number, password and
 * verification code, requesting a code through LoginApi and submitting the change through
 * PersonalApi. Both API calls return nothing here; their results come back as EventBus events
 * handled on the main thread, which dismiss the loading dialog and then either save the new number
 * or show a failure dialog. The mobile, password and verifyCode fields are filled only during
 * validation, so the success handlers save whatever number was last validated. The bus is
 * registered in onCreate and unregistered in onDestroy.
 */
package com.elmetro.ring.activity.personal

import android.os.Bundle
import android.os.CountDownTimer
import android.view.LayoutInflater
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.BindThirdPlatformEvent
import com.elmetro.ring.activity.main.event.ChangeMobileEvent
import com.elmetro.ring.activity.main.event.MessageEvent
import com.elmetro.ring.activity.main.event.RegisterVerifyCodeEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent
import kotlinx.android.synthetic.main.change_mobile.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ChangeMobileActivity : BaseActivity() {

    /**
     * Counts down 120 s in 1000 ms steps and keeps the code button disabled while it runs;
     * onFinish re-enables it through resetCodeButton.
     */
    private val timer = object : CountDownTimer(120000, 1000) {
        override fun onTick(millisUntilFinished: Long) {
            btn_get_code.isEnabled = false
            // Integer division truncates, so 59500 ms left is shown as 59.
            btn_get_code.text = (millisUntilFinished / 1000).toString() + "秒后可重发"
            btn_get_code.setTextColor(resources.getColor(R.color.intro_color))
        }

        override fun onFinish() {
            resetCodeButton()
        }
    }
    /**
     * Overwritten on every validateMobile call, so it always holds the last number read from
     * et_mobile.
     */
    private var mobile: String = ""
    private var password: String = ""
    private var verifyCode: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.change_mobile)

        initToolbar("会员手机号")
        showRight("修改")
        initViews()

        regEventBus()
    }

    private fun initViews() {
        et_password.hint = "当前登录手机密码"
        // tv_right is nullable, and the safe call skips binding the submit action when it is
        // absent.
        tv_right?.bindNoDoubleClickListener {
            submitPassword()
        }
        btn_get_code.bindNoDoubleClickListener {
            requestCode()
        }
    }


    /**
     * The countdown starts as soon as the request is sent, without waiting for the reply; a
     * failure event later cancels it and restores the button.
     */
    fun requestCode() {
        if (validateMobile()) {
            sendVerifyCode()
            timer.start()
        }
    }

    private fun resetCodeButton() {
        btn_get_code.isEnabled = true
        btn_get_code.text = getString(R.string.get_verifycode)
        btn_get_code.setTextColor(resources.getColor(R.color.main_theme_color))
    }

    fun submitPassword() {
        // The trim predicate strips every character up to and including the space, so control
        // characters at either end are removed as well.
        password = et_password.text.toString().trim {
            it <= ' '
        }
        if (password.isEmpty()) {
            showBindFailDialog("请输入密码")
            return
        }
        // validateVerifyCode first re-runs validateMobile, so mobile is re-read from the field
        // before bindMobile sends it.
        if (!validateVerifyCode()) {
            return
        }
        bindMobile()
    }


    private fun validateMobile(): Boolean {
        mobile = et_mobile.text.toString().trim {
            it <= ' '
        }
        if (Utils.isNullOrEmpty(mobile)) {
            showBindFailDialog(getString(R.string.please_input_register_mobile))
            return false
        } else if (!Utils.isMobile(mobile)) {
            showBindFailDialog(getString(R.string.please_input_register_mobile_correct))
            return false
        }
        return true
    }


    private fun validateVerifyCode(): Boolean {
        if (!validateMobile()) {
            return false
        }
        verifyCode = et_verify_code.text.toString().trim {
            it <= ' '
        }
        if (Utils.isNullOrEmpty(verifyCode)) {
            showBindFailDialog(getString(R.string.please_input_verify_code))
            return false
        } else if (!Utils.isCode(verifyCode)) {
            showBindFailDialog(getString(R.string.please_input_verify_code_correct))
            return false
        }
        return true
    }

    private fun sendVerifyCode() {
        showLoadingDialog(getString(R.string.wait_tips))
        try {
            // An exception thrown by the call is only logged.
            LoginApi.getVerifyCode(mobile, "2")
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun bindMobile() {
        try {
            showLoadingDialog(getString(R.string.wait_tips))
            PersonalApi.changeMobile(mobile, password, verifyCode, "0")
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }

    }

    /**
     * Returns early when the activity is already finishing, so no dialog is shown and nothing is
     * saved.
     */
    private fun onChangeSuccess() {
        if (isFinishing) {
            return
        }
        AppUtil.saveString("user_mobile", mobile)
        // Tells other subscribers that the number changed, sent before the tip dialog is shown.
        postEvent(this@ChangeMobileActivity, MessageEvent("change.mobile.event.action", null))
        showTipDialog("修改绑定成功")
        // back runs 4000 ms later, giving the tip dialog time to be seen; it is posted through
        // tv_right, so it is only scheduled when that view exists.
        tv_right?.postDelayed({
            back()
        }, 4000)
    }

    override fun onDestroy() {
        // Cancelling first stops onTick and onFinish from touching the button once the activity is
        // gone.
        timer.cancel()
        super.onDestroy()
        unRegEventBus()
    }

    fun showTipDialog(message: String) {
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.dialog_with_two_btn, null)
        val dialog =
                CustomDialog(this, view, "温馨提示", message, "继续", "取消", object : CustomDialog.OnCustomDialogListener {
                    override fun onConfirm() {

                    }
                })
        dialog.show()
    }

    /**
     * Uses the no-button layout and the bind-failure title, for both input errors and server
     * errors.
     */
    fun showBindFailDialog(message: String) {
        val layoutInflater = LayoutInflater.from(this)
        val view = layoutInflater.inflate(R.layout.dialog_with_no_btn, null)
        val dialog = CustomDialog(this, view, "绑定失败", message, "继续", "取消", object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {

            }
        })
        dialog.show()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: BindThirdPlatformEvent) {
        dismissLoadingDialog()
        // Success here is judged by platformType matching SUCCESS_CODE; appending an empty string
        // turns a null message into the text "null".
        if (event.platformType == RetrofitApi.SUCCESS_CODE) {
            AppUtil.saveString("user_mobile", mobile)
            AppUtil.showToastObject("修改绑定成功！")
            back()
        } else {
            showBindFailDialog(event.message + "")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: RegisterVerifyCodeEvent) {
        dismissLoadingDialog()
        // Only failures are handled, and on success the countdown keeps running; the text shown
        // comes from event.phone, or is empty when that is null.
        if (event.type != RetrofitApi.SUCCESS_CODE) {
            showBindFailDialog(event.phone ?: "")
            timer.cancel()
            resetCodeButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ChangeMobileEvent) {
        dismissLoadingDialog()
        // A matching code goes to onChangeSuccess; any other code shows the event message, or an
        // empty text when it is null.
        if (event.code == RetrofitApi.SUCCESS_CODE) {
            onChangeSuccess()
        } else {
            showBindFailDialog(event.message ?: "")
        }
    }

}

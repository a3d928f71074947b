/*
 * Runs a two-step password reset: step one checks the mobile number and verification code, and
 * step two takes the new password. Each request goes out through PersonalApi, and its result comes
 * back as an EventBus event handled on the main thread. Each handler closes the loading dialog,
 * then moves to the next step, finishes the screen or shows a warning. The step field decides what
 * the toolbar's right button submits and what back does. The mobile and verifyCode captured in
 * step one are reused by the final reset request. A 120-second countdown locks the get-code button
 * after each code request.
 */
package com.elmetro.ring.activity.personal

import android.os.Bundle
import android.os.CountDownTimer
import android.text.InputType
import android.text.Spannable
import android.text.Selection
import android.view.MenuItem
import android.view.View

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.ResetPasswordEvent
import com.elmetro.ring.activity.main.event.ResetPwdVerifyCodeEvent
import com.elmetro.ring.activity.main.event.VerifyCodeEvent
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClick

import kotlinx.android.synthetic.main.reset_password.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ResetPasswordActivity : BaseActivity() {
    /**
     * Tracks which input type the new-password field currently has, so togglePasswordVisible knows
     * which way to switch.
     */
    private var passwordVisible = false
    private var mobile = ""
    private var newPassword = ""
    private var verifyCode = ""
    /**
     * Holds 1 or 2, and only showFirstStep and showSecondStep change it; submit and back both
     * branch on it.
     */
    private var step = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.reset_password)
        initToolbar("找回密码")
        initUI()
        // Registration lets the OnEvent handlers receive results; onDestroy unregisters it.
        EventBus.getDefault().register(this)
    }

    private fun initUI() {
        val nextText = getString(R.string.register_next)
        showRight(nextText)
        tv_right?.bindNoDoubleClick { submit() }
        btn_get_code.bindNoDoubleClick { requestVerifyCode() }
        btn_pwd_visible.bindNoDoubleClick { togglePasswordVisible() }
    }

    private fun validateMobile(): Boolean {
        // Each validate method also stores the trimmed text in its field, and the request methods
        // read those fields, so validation has to run before any request; trimming with it <= ' '
        // strips spaces and control characters at both ends.
        mobile = et_mobile!!.text.toString().trim { it <= ' ' }
        if (Utils.isNullOrEmpty(mobile)) {
            DringUtil.showWarning(context, getString(R.string.please_input_register_mobile))
            return false
        }
        if (!Utils.isMobile(mobile)) {
            DringUtil.showWarning(context, getString(R.string.please_input_register_mobile_correct))
            return false
        }
        return true
    }

    private fun validateVerifyCode(): Boolean {
        verifyCode = et_verify_code!!.text.toString().trim { it <= ' ' }
        if (Utils.isNullOrEmpty(verifyCode)) {
            DringUtil.showWarning(context, getString(R.string.please_input_verify_code))
            return false
        }
        if (!Utils.isCode(verifyCode)) {
            DringUtil.showWarning(context, getString(R.string.please_input_verify_code_correct))
            return false
        }
        return true
    }

    private fun validateNewPassword(): Boolean {
        newPassword = et_new_pwd!!.text.toString().trim { it <= ' ' }
        if (Utils.isNullOrEmpty(newPassword)) {
            DringUtil.showWarning(context, getString(R.string.please_input_login_pwd))
            return false
        }
        if (!Utils.isValidPassword(newPassword)) {
            DringUtil.showWarning(context, getString(R.string.please_input_login_pwd_correct))
            return false
        }
        return true
    }

    fun requestVerifyCode() {
        if (validateMobile()) {
            sendVerifyCodeRequest()
            // The countdown starts as soon as the request is sent, not on success; the
            // ResetPwdVerifyCodeEvent handler cancels it if the server reports failure.
            countDownTimer.start()
        }
    }

    fun togglePasswordVisible() {
        if (passwordVisible) {
            et_new_pwd!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            btn_pwd_visible!!.setImageResource(R.drawable.ic_visibility_grey)
            passwordVisible = false
        } else {
            // The visible variation is set without TYPE_CLASS_TEXT, unlike the masked branch
            // above.
            et_new_pwd!!.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            btn_pwd_visible!!.setImageResource(R.drawable.ic_visibility)
            passwordVisible = true
        }
        // Changing inputType can move the cursor, so the selection is put back at the end of the
        // text.
        val text = et_new_pwd!!.text
        if (text is Spannable) {
            Selection.setSelection(text, text.length)
        }
    }

    /**
     * Counts down 120000 ms in 1000 ms ticks; with 45300 ms left, integer division shows
     * "45秒后可重发".
     */
    private val countDownTimer = object : CountDownTimer(120000L, 1000L) {
        override fun onTick(millisUntilFinished: Long) {
            btn_get_code!!.isEnabled = false
            btn_get_code!!.text = (millisUntilFinished / 1000).toString() + "秒后可重发"
            btn_get_code!!.setTextColor(resources.getColor(R.color.intro_color))
        }

        override fun onFinish() {
            resetGetCodeButton()
        }
    }

    private fun resetGetCodeButton() {
        btn_get_code!!.isEnabled = true
        btn_get_code!!.text = getString(R.string.get_verifycode)
        btn_get_code!!.setTextColor(resources.getColor(R.color.main_theme_color))
    }

    fun submit() {
        // In step one the code is checked only if the mobile passes; step two does not check
        // mobile and verifyCode again and reuses the step-one values.
        if (step == 1 && validateMobile() && validateVerifyCode()) {
            verifyCodeRequest()
        } else if (step == 2 && validateNewPassword()) {
            resetPasswordRequest()
        }
    }

    private fun sendVerifyCodeRequest() {
        val title = getString(R.string.wait_tips)
        showLoadingDialog(title)
        try {
            PersonalApi.getResetPwdVerifyCode(mobile)
        } catch (e: Exception) {
            // A synchronous exception is only logged.
            Logger.d(e.localizedMessage)
        }
    }

    private fun verifyCodeRequest() {
        val title = getString(R.string.wait_tips)
        showLoadingDialog(title)
        try {
            PersonalApi.verifyCode(mobile, verifyCode)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun resetPasswordRequest() {
        try {
            val title = getString(R.string.wait_tips)
            showLoadingDialog(title)
            // newPassword is passed in two argument positions, together with the mobile and code
            // kept from step one.
            PersonalApi.resetPassword(mobile, newPassword, newPassword, verifyCode)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: ResetPwdVerifyCodeEvent) {
        dismissLoadingDialog()
        // Only a failed result is acted on: the timer is cancelled and the button re-enabled at
        // once, while success lets the countdown run.
        if (event.resultCode != RetrofitApi.SUCCESS_CODE) {
            DringUtil.showWarning(context, event.message ?: "")
            countDownTimer.cancel()
            resetGetCodeButton()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: VerifyCodeEvent) {
        dismissLoadingDialog()
        // Step two opens only when type equals the success code and phone equals the string "0";
        // otherwise the warning text comes from the event's code field.
        if (event.type == RetrofitApi.SUCCESS_CODE && "0" == event.phone) {
            showSecondStep()
        } else {
            DringUtil.showWarning(context, event.code ?: "")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: ResetPasswordEvent) {
        dismissLoadingDialog()
        // On success a toast is shown and the screen closes with the same fade used by back.
        if (event.resultCode == RetrofitApi.SUCCESS_CODE) {
            onResetSuccess()
        } else {
            DringUtil.showWarning(context, event.message ?: "")
        }
    }

    private fun onResetSuccess() {
        AppUtil.showToastObject(getString(R.string.reset_password_success))
        finish()
        overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
    }

    /**
     * Restores the step-one title and "next" label; fields keep what was typed.
     */
    private fun showFirstStep() {
        step = 1
        ll_first_step!!.visibility = View.VISIBLE
        ll_second_step!!.visibility = View.GONE
        changeTitle(resources.getString(R.string.forgot_password))
        showRight(getString(R.string.register_next))
    }

    private fun showSecondStep() {
        step = 2
        ll_first_step!!.visibility = View.GONE
        ll_second_step!!.visibility = View.VISIBLE
        changeTitle(resources.getString(R.string.reset_password))
        showRight(getString(R.string.confirm))
    }

    /**
     * The toolbar's up arrow goes through back(), so in step two it returns to step one instead of
     * leaving.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            back()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        back()
    }

    override fun back() {
        if (step == 1) {
            finish()
            overridePendingTransition(R.anim.layout_out_alpha, R.anim.layout_enter_alpha)
        } else if (step == 2) {
            showFirstStep()
        }
    }

    override fun onDestroy() {
        // Cancelling first stops later ticks from touching btn_get_code after the activity is
        // destroyed.
        countDownTimer.cancel()
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}

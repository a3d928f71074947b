/*
 * Changes the signed-in user's password and then signs them out. The toolbar confirm button calls
 * submit, which trims and checks both inputs, shows a loading dialog and sends them through
 * PersonalApi.modifyPassword. validateInputs writes oldPassword and newPassword, which
 * requestModifyPassword reads, so validation must run first. The reply arrives as a
 * ModifyPasswordEvent on the main thread. On success it clears the local login, posts LogoutEvent
 * and opens LoginActivity; otherwise it shows the server message. A separate button toggles
 * whether only the new-password field shows its text.
 */
package com.elmetro.ring.activity.personal

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.text.Spannable
import android.text.Selection
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.LoginActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.LogoutEvent
import com.elmetro.ring.activity.main.event.ModifyPasswordEvent
import com.elmetro.ring.api.PersonalApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClick
import kotlinx.android.synthetic.main.modify_password.*
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ModifyPasswordActivity : BaseActivity() {
    private var passwordVisible = false

    private var oldPassword: String = ""
    private var newPassword: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.modify_password)
        var string = getString(R.string.modify_password)
        initToolbar(string)
        string = getString(R.string.confirm)
        showRight(string)
        // The safe call skips binding the listener when tv_right is null.
        tv_right?.bindNoDoubleClick { submit() }
        btn_pwd_visible.bindNoDoubleClick { togglePasswordVisibility() }
        EventBus.getDefault().register(this)
    }

    fun submit() {
        if (validateInputs()) {
            val message = getString(R.string.wait_tips)
            showLoadingDialog(message)
            requestModifyPassword()
        }
    }

    fun togglePasswordVisibility() {
        if (passwordVisible) {
            // Hides the text by using the text class together with the password variation.
            et_new_pwd.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            btn_pwd_visible.setImageResource(R.drawable.ic_visibility_grey)
            passwordVisible = false
        } else {
            // Shows the text by setting only the visible-password variation.
            et_new_pwd.inputType = InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
            btn_pwd_visible.setImageResource(R.drawable.ic_visibility)
            passwordVisible = true
        }

        // Puts the caret back at the end of the text after the input type changes.
        val editable = et_new_pwd.getText()
        if (editable is Spannable) {
            Selection.setSelection(editable, editable.length)
        }
    }

    private fun validateInputs(): Boolean {
        var isValid = false

        // Strip leading and trailing characters <= ' ' from both inputs
        var editable = et_curr_pwd.text
        // Trims characters at or below a space from both ends by moving from forward, then to
        // backward. For example, "  ab " gives from=2 and to=3, so the result is "ab". Empty or
        // all-blank input gives an empty string.
        val old: String = editable.toString()
        var len = old.length
        var do_check = true
        var from = 0
        var to = len - 1
        while (from <= to) {
            val check = if (do_check) old.get(from) else old.get(to)
            var removeCheck = (check <= ' ')
            if (do_check) {
                if (!removeCheck) do_check = false else from++
            } else {
                if (removeCheck) to-- else break
            }
        }
        oldPassword = old.subSequence(from, to + 1).toString()

        editable = et_new_pwd.text
        val nn: String = editable.toString()
        len = nn.length
        do_check = true
        from = 0
        to = len - 1
        while (from <= to) {
            val check = if (do_check) nn.get(from) else nn.get(to)
            var removeCheck = (check <= ' ')
            if (do_check) {
                if (!removeCheck) do_check = false else from++
            } else {
                if (removeCheck) to-- else break
            }
        }
        // Trims the new password with the same loop.
        newPassword = nn.subSequence(from, to + 1).toString()

        // Checks run in order, and only the first failure shows a warning: missing old password,
        // missing new password, then the rule in Utils.isValidPassword.
        if (Utils.isNullOrEmpty(oldPassword)) {
            DringUtil.showWarning(context, "请输入旧密码")
        } else if (Utils.isNullOrEmpty(newPassword)) {
            DringUtil.showWarning(context, "请输入新密码")
        } else if (!Utils.isValidPassword(newPassword)) {
            val message = getString(R.string.please_input_login_pwd_correct)
            DringUtil.showWarning(context, message)
        } else {
            isValid = true
        }
        return isValid
    }

    private fun requestModifyPassword() {
        try {
            // newPassword is passed as both the second and the third argument. Exceptions are
            // logged and not rethrown.
            PersonalApi.modifyPassword(oldPassword, newPassword, newPassword)
        } catch (e: Exception) {
            Logger.d(e.getLocalizedMessage())
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(modifyPasswordEvent: ModifyPasswordEvent) {
        dismissLoadingDialog()
        val resultCode = modifyPasswordEvent.resultCode
        if (resultCode == RetrofitApi.getSuccessCode()) {
            AppUtil.showToastObject(getResources().getString(R.string.modify_password_success_tips))
            logoutAndGoToLogin()
        } else {
            DringUtil.showWarning(context, modifyPasswordEvent.message ?: "")
        }
    }

    private fun logoutAndGoToLogin() {
        // Clears the local session before posting LogoutEvent so other subscribers see a user who
        // is already logged out. It then opens LoginActivity with CLEAR_TOP and the
        // "login_to_main_ui" flag and leaves this screen.
        UserUtil.logoutLocal()
        EventBus.getDefault().post(LogoutEvent())
        val intent = Intent(this, LoginActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        intent.putExtra("login_to_main_ui", true)
        startUI(intent)
        back()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Removes the subscription made in onCreate.
        EventBus.getDefault().unregister(this)
    }
}

/*
 * Runs the partner-binding screen. The user types or scans an invite code, and the code is sent
 * through LoginApi.bind. On creation the screen also asks LoginApi.sendInvitationCode for the
 * user's own code. Replies come back as BindUserEvent and InvitationCodeEvent on the main thread
 * through EventBus. A successful invitation reply fills qrContent, which the share button and the
 * QR dialog then use. The isSubmitting flag blocks overlapping submissions until either event
 * handler clears it, and EventBus registration in onCreate is paired with unregistration in
 * onDestroy.
 */
package com.elmetro.ring.activity.personal

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.support.v7.app.AlertDialog
import android.view.inputmethod.EditorInfo
import android.widget.ImageView

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.BindUserEvent
import com.elmetro.ring.activity.main.event.InvitationCodeEvent
import com.elmetro.ring.api.LoginApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.PermissionUtil
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClick
import com.dratadex.ushare.ShareHandle
import com.umeng.socialize.UMShareAPI
import com.zxing.activity.CaptureActivity
import com.zxing.encoding.EncodingUtils

import kotlinx.android.synthetic.main.activity_bind_invitation.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class BindInvitationActivity : BaseActivity() {
    /**
     * This is a val and is never reassigned, so bindUser always passes this initial value to
     * sendInvitationCode.
     */
    private val userId: String = ""
    private var shareHandle: ShareHandle? = null
    /**
     * Stays empty until a successful InvitationCodeEvent arrives with a non-null code; while it is
     * empty, the share button does nothing.
     */
    private var qrContent = ""
    /**
     * Set true by submitInviteCode and cleared by both event handlers; while it is true,
     * submissions from the button, the keyboard action and the scanner are all ignored.
     */
    private var isSubmitting = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bind_invitation)
        initToolbar("情侣关系绑定")
        initViews()
        EventBus.getDefault().register(this)
    }

    private fun initViews() {
        circular_progress_button.setText("确认绑定Ta")
        circular_progress_button.setTextSize(14f)

        showRightBtn(R.drawable.ic_qr_code)
        shareHandle = ShareHandle()
        shareHandle!!.attachActivity(this)
        btn_right?.bindNoDoubleClick {
            startCapture()
        }
        tv_bind_wechat.bindNoDoubleClick {
            if (qrContent.isNotEmpty()) {
                shareHandle!!.buildInviteShare(qrContent).share()
            }
        }
        circular_progress_button.bindNoDoubleClick {
            submitInviteCode()
        }

        // Hides the keyboard on any touch of the scroll view; returning false leaves the touch
        // unconsumed, so scrolling still works.
        scroll_view.setOnTouchListener { _, _ ->
            val windowToken = currentFocus?.windowToken
            InputTool.hideKeyboard(context, windowToken)
            false
        }

        et_invite_code.imeOptions = EditorInfo.IME_ACTION_SEND
        et_invite_code.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                val windowToken = et_invite_code.windowToken
                InputTool.hideKeyboard(context, windowToken)
                submitInviteCode()
            }
            // Returns true for every editor action, so actions other than send and done are
            // consumed without effect.
            true
        }
        // Requests the user's own invitation code at startup; the loading dialog shown there is
        // dismissed by the InvitationCodeEvent handler.
        bindUser(BindInvitationActivity.shareMedia)
    }

    private fun startCapture() {
        // Runtime permission is only checked from API 23; when requestCamera returns false, the
        // scanner is started later from onRequestPermissionsResult if the camera request is
        // granted.
        if (Build.VERSION.SDK_INT < 23 || PermissionUtil.requestCamera(this@BindInvitationActivity)) {
            startUIForResult(Intent(context, CaptureActivity::class.java), BindInvitationActivity.scanRequestCode)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PermissionUtil.cameraRequestCode) {
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCapture()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is forwarded to UMShareAPI before the scan check, so share flows started
        // through ShareHandle still get their callbacks.
        UMShareAPI.get(this@BindInvitationActivity).onActivityResult(requestCode, resultCode, data)
        if (requestCode == BindInvitationActivity.scanRequestCode) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The scanned text replaces the field and is submitted at once, going through the
                // same validation as typed input.
                val code = data.getStringExtra("result")
                et_invite_code.setText(code)
                submitInviteCode()
            }
        }
    }

    private fun submitInviteCode() {
        // The predicate trims spaces and all control characters at both ends, so a scanned value
        // wrapped in newlines is accepted.
        val inputCode = et_invite_code.text.toString().trim { it <= ' ' }
        // isSubmitting is checked first, so while a bind is in flight even an empty field produces
        // no warning.
        if (isSubmitting || !isValidInviteCode(inputCode))
            return
        isSubmitting = true
        // The progress animation is stopped only by the failure path of the BindUserEvent handler;
        // on success the activity finishes instead.
        circular_progress_button.startProgress()
        checkInviteCode(inputCode)
    }

    private fun isValidInviteCode(inviteCode: String): Boolean {

        // A code is rejected when Utils.isNullOrEmpty returns true or when it is longer than 20
        // characters. Exactly 20 characters is accepted.
        return if (Utils.isNullOrEmpty(inviteCode)) {
            DringUtil.showWarning(context, getString(R.string.please_input_get_invite_code))
            false
        } else if (inviteCode.length > 20) {
            DringUtil.showWarning(context, getString(R.string.please_input_invite_code_correct))
            false
        } else {
            true
        }
    }


    /**
     * A null code leaves qrContent and the label unchanged; each success replaces the earlier
     * click listener.
     */
    private fun showInviteCodeResult(invitationCode: Any?, type: String) {
        if (invitationCode != null) {
            qrContent = invitationCode.toString()
            tv_qr_check.text = "查看我的DR二维码名片:" + invitationCode.toString()
            tv_qr_check.bindNoDoubleClick {
                showQrDialog(invitationCode.toString())
            }
        }
    }

    /**
     * The toast is shown after finish() and uses AppUtil, not this activity's context.
     */
    private fun onBindSuccess() {
        finish()
        AppUtil.showToastObject("您已成功绑定另一半")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: InvitationCodeEvent) {
        // This flag is also cleared here, although this event answers the startup request rather
        // than a bind submission.
        isSubmitting = false
        dismissLoadingDialog()
        if (event.status == RetrofitApi.SUCCESS_CODE) {
            showInviteCodeResult(event.invitationCode, event.type)
        } else {
            DringUtil.showWarning(context, event.message ?: "")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun OnEvent(event: BindUserEvent) {
        isSubmitting = false
        dismissLoadingDialog()
        if (event.code == RetrofitApi.SUCCESS_CODE) {
            onBindSuccess()
        } else {
            // The button reset and the warning wait 2000 ms, but isSubmitting is already false, so
            // a new submission can start during that delay.
            circular_progress_button.postDelayed({
                circular_progress_button.stopProgress("确认绑定Ta")
                // An empty or null message shows no warning, whereas the InvitationCodeEvent path
                // shows a warning with an empty string.
                if (!event.message.isNullOrEmpty()) {
                    DringUtil.showWarning(context, event.message ?: "")
                }
            }, 2000L)
        }
    }

    private fun bindUser(shareMedia: String) {
        val des = getString(R.string.wait_tips)
        showLoadingDialog(des)
        // Exceptions thrown while sending are only logged; the loading dialog then stays open
        // until an event arrives.
        try {
            LoginApi.sendInvitationCode(userId, shareMedia)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun checkInviteCode(inviteCode: String) {
        // On an exception here, isSubmitting stays true and the button keeps its progress state
        // until a BindUserEvent arrives.
        try {
            LoginApi.bind(inviteCode)
        } catch (e: Exception) {
            Logger.d(e.localizedMessage)
        }
    }

    private fun showQrDialog(key: String) {
        // The dialog is shown before its window is configured, so the width of 270 dp and the
        // custom layout are applied to a live window.
        val ad = AlertDialog.Builder(this).create()
        ad.show()
        val window = ad.window

        // 处理属性值
        val lp = window!!.attributes
        lp.width = AppUtil.dpToPx(270f)
        window.attributes = lp
        window.setContentView(R.layout.dialog_bind_qr)
        val iv = window.findViewById<ImageView>(R.id.iv_qr)
        window.setBackgroundDrawableResource(R.drawable.warning_dialog_bg)
        // The QR bitmap is 240 dp square, narrower than the 270 dp dialog, with the launcher icon
        // passed as the logo.
        val length = AppUtil.dpToPx(240f)
        val logoBm = BitmapFactory.decodeResource(resources, R.mipmap.ic_launcher)
        iv.setImageBitmap(EncodingUtils.createQRCode(
                key, length, length, logoBm
        ))
    }


    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    companion object {
        /**
         * Matched in onActivityResult to recognise the scanner's result.
         */
        private val scanRequestCode = 0
        /**
         * A mutable companion value shared by all instances; initViews reads it each time the
         * screen is created.
         */
        var shareMedia: String = "wechat"
        var qrCheckKey: String = "check_qr"
    }
}

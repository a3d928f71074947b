/*
 * Shows a prompt after the other side ends the binding. onCreate clears the local bind data and
 * posts a success UnBindUserEvent at once, then opens a one-button dialog that cannot be
 * cancelled. Only the confirm button, which finishes the activity, closes it.
 */
package com.elmetro.ring.activity.setting

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.UnBindUserEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.postEvent

/**
 * 对方解除情侣关系后（推送）弹出的提示：清除本地绑定信息并通知各页面
 */
class ReceivedUnbindPromptActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UserUtil.clearBindData()
        // Posting before the dialog appears means listeners update whether or not the user ever
        // confirms.
        postEvent(UnBindUserEvent(RetrofitApi.SUCCESS_CODE, ""))

        val view = LayoutInflater.from(this).inflate(R.layout.dialog_with_one_btn, null)
        val dialog = CustomDialog(this, view, object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {
                finish()
            }
        })
        dialog.setDialogTitle("解除绑定")
        dialog.setDialogMessage("对方已解除与您的情侣关系")
        dialog.setConfirmText("知道了")
        dialog.setCancelable(false)
        dialog.show()
    }
}

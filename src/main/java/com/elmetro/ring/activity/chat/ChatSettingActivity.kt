/*
 * Chat settings screen with toggles for speaker mode and message notification, a chat background
 * picker, a reset to the default background, and clearing of chat records. The toggles write their
 * settings immediately and leave the screen open. Each of the other three actions finishes the
 * activity with its own result code (110, 111 or 112) and the launching intent, so the caller can
 * tell which action happened. The background is picked in SelectAllPicActivity, limited to one
 * picture, under request code 500. The first returned path is then saved under the preference key
 * "chat_background".
 */
package com.elmetro.ring.activity.chat

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Gravity
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import com.elmetro.ring.R
import com.elmetro.ring.activity.album.SelectAllPicActivity
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Logger
import com.elmetro.ring.util.NotifyUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.view.ContextMenuPopu
import com.elmetro.ring.view.SelectImagePopu

class ChatSettingActivity : BaseActivity() {
    private var selectImagePopup: SelectImagePopu? = null
    var contextMenu:ContextMenuPopu? = null

    override fun onCreate(icicle: Bundle?) {
        super.onCreate(icicle)
        setContentView(R.layout.activity_chat_setting)
        setContext(this)
        val title = getString(R.string.chat_setting)
        initToolbar(title)
        initUI()
    }

    private fun initUI() {
        // The speaker setting is on when no value has been saved yet.
        val flag = AppUtil.getBooleanPref("speakerSetting", true)
        val toggleButton = findViewById<View>(R.id.speakerCheckBox) as ToggleButton
        toggleButton.isChecked = flag
        val speakerStatusListener = findViewById<View>(R.id.speakerCheckBox) as ToggleButton
        speakerStatusListener.setOnCheckedChangeListener { buttonView, isChecked ->
            AppUtil.saveBoolean("speakerSetting", isChecked)
        }
        val tv_chat_background = findViewById<View>(R.id.tv_chat_background) as TextView
        tv_chat_background.bindNoDoubleClick{
            val intent = Intent(this@ChatSettingActivity, SelectAllPicActivity::class.java)
            intent.putExtra("fromWhere", "ChatSettingActivity")
            intent.putExtra("selectMaxNum", 1)
            // The request code must match the 500 checked in onActivityResult.
            startUIForResult(intent, 500)
        }

        val toggleButton2 = findViewById<View>(R.id.toggle_message_notify) as ToggleButton
        toggleButton2.isChecked = NotifyUtil.isChatMessageNotifyEnabled
        val MessageNotifyStatusListener = findViewById<View>(R.id.toggle_message_notify) as ToggleButton
        MessageNotifyStatusListener.setOnCheckedChangeListener { buttonView, isChecked -> NotifyUtil.isChatMessageNotifyEnabled = isChecked }

        val tv_default_background = findViewById<View>(R.id.tv_default_background) as TextView
        tv_default_background.bindNoDoubleClick{
            AppUtil.removePref("chat_background")
            // The stored background is removed before the result is set, so the caller then finds
            // no saved path.
            setResult(resultDefaultBackground, getIntent())
            finish()
        }

        val tv_clear_content = findViewById<View>(R.id.tv_clear_content) as TextView
        tv_clear_content.bindNoDoubleClick{
            showClearMenu()
        }
    }

    /**
     * The popup is built on the first call and reused afterwards. Its only entry finishes the
     * activity with resultRecordsCleared.
     */
    fun showClearMenu() {
        if (contextMenu == null) {
            val s0 = resources.getString(R.string.clear_chat_record)
            val s = arrayOf(s0)
            val onClickListener0 = View.OnClickListener{
                finishWithResult()
            }

            val onClickListener = arrayOf(onClickListener0)
            // The spread operator passes the listener array as the vararg, one listener per label,
            // in matching order.
            contextMenu = ContextMenuPopu(this, s, * onClickListener)
        }

        if (base_layout != null) {
            // The popup is shown only when base_layout exists. It is anchored at the bottom and
            // lifted by the navigation bar height so it appears above that bar.
            contextMenu!!.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, AppUtil.getNavigationBarHeight())
        }

    }

    /**
     * These are result codes for the caller, separate from the Activity.RESULT_OK that is read
     * back from the picker.
     */
    companion object {

        val resultBackgroundChanged = 110
        val resultDefaultBackground = 111
        val resultRecordsCleared = 112
    }

    /**
     * This method only reports the choice through the result code. Nothing in this activity
     * deletes records.
     */
    private fun finishWithResult() {
        setResult(resultRecordsCleared, intent)
        finish()
    }

    private val handler = object : Handler() {
        // what == -1 shows msg.obj as a toast, and what == 1 does nothing.
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)
            if (msg.what == 1) {
            } else if (msg.what == -1) {
                val str = msg.obj.toString()
                AppUtil.showToastObject(str)
            }
        }
    }

    override fun onDestroy() {
        if (selectImagePopup != null && selectImagePopup!!.isShowing) {
            selectImagePopup!!.dismiss()
        }
        super.onDestroy()
    }

    override fun onActivityResult(
            requestCode: Int,
            resultCode: Int,
            data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled pick or any other request code leaves the screen open with nothing saved.
        if (requestCode == 500 && resultCode == Activity.RESULT_OK) {
            val paths = data!!.getStringArrayListExtra("selectPhotoList")
            // An empty list also leaves the screen open. Only the first path is used, matching the
            // limit of one picture.
            if (paths.size > 0) {
                Logger.log("chat_background: " + paths[0])
                AppUtil.saveString("chat_background", paths[0])
                setResult(resultBackgroundChanged, getIntent())
                finish()
            }
        }
    }
}

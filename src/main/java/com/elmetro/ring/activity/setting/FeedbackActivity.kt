/*
 * Collects a feedback submission: a problem type picked from a bottom popup menu, required text,
 * and an optional mobile number. The toolbar's submit text stays grey until both a type and
 * non-blank content exist, but it is clickable in either state, so submitFeedback repeats those
 * checks with toasts. Submitting shows a loading dialog and calls SettingApi.feedback; the result
 * returns as a FeedbackEvent through EventBus on the main thread, which dismisses the loading
 * dialog and shows either a success dialog that closes the screen or the error message.
 */
package com.elmetro.ring.activity.setting

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.BaseActivity
import com.elmetro.ring.activity.main.event.FeedbackEvent
import com.elmetro.ring.activity.main.view.CustomDialog
import com.elmetro.ring.api.SettingApi
import com.elmetro.ring.okhttp.RetrofitApi
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.InputTool
import com.elmetro.ring.util.Utils
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.ContextMenuPopu
import kotlinx.android.synthetic.main.feedback.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class FeedbackActivity : BaseActivity() {

    var menuPopup: ContextMenuPopu? = null
    /**
     * True when the trimmed content is non-empty; refreshed in afterTextChanged.
     */
    var hasContent = false
    /**
     * Used as the denominator of the character counter.
     */
    val maxLength = 300
    /**
     * -1 means no type chosen; otherwise it holds the menu index plus 6, e.g. the fourth entry
     * (index 3) gives 7.
     */
    var selectedType = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.feedback)
        initUI()
    }

    fun initUI() {
        regEventBus()
        val title = getString(R.string.feedback)
        initToolbar(title)
        val string = getString(R.string.submit)
        showRight(string)

        tv_right?.bindNoDoubleClickListener {
            submitFeedback()
        }

        // Starts grey because neither type nor content is set yet.
        val rightTitleColor = resources.getColor(R.color.btn_gray_pressed_status)
        tv_right?.run {
            setTextColor(rightTitleColor)
        }

        // A theme-colored asterisk marks the field as required.
        tv_type.run {
            clearText()
            appendColoredText("*", R.color.main_theme_color)
            appendColoredText("问题类型", R.color.content_color)
        }

        tv_feedback.run {
            clearText()
            appendColoredText("*", R.color.main_theme_color)
            appendColoredText("反馈内容", R.color.content_color)
        }

        type_layout.bindNoDoubleClickListener {
            val main_menu_names = arrayOf("账户问题", "功能建议", "问答建议", "其他")
            showMenu(main_menu_names,
                    MenuOnClickListener(0, main_menu_names),
                    MenuOnClickListener(1, main_menu_names),
                    MenuOnClickListener(2, main_menu_names),
                    MenuOnClickListener(3, main_menu_names))
        }

        et_content!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
                val contentStr = et_content.text.toString()
                // For example, 12 characters shows "12/300".
                tv_title_num.text = "${contentStr.length}/$maxLength"
            }

            override fun afterTextChanged(s: Editable?) {
                // Whitespace-only input counts as empty.
                hasContent = et_content.text.trim().toString().isNotEmpty()
                updateSubmitColor()
            }
        })
    }

    fun submitFeedback() {
        // Trims spaces and control characters (every char up to ' ') before the empty check.
        val contentStr = et_content!!.text.toString().trim { it <= ' ' }
        if (Utils.isNullOrEmpty(contentStr)) {
            AppUtil.showToastObject("提交失败,请填写问题和建议")
        } else {
            // Content is checked first, so with both missing the content toast wins.
            if (selectedType == -1) {
                AppUtil.showToastObject("请选择问题类型")
            } else {
                try {
                    showLoadingDialog("请稍候")
                    // The type is sent as a string, e.g. "6" for the first menu entry.
                    SettingApi.feedback(contentStr, selectedType.toString(), et_mobile.text.toString())
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FeedbackEvent) {
        // Dismissed for every result, success or not.
        dismissLoadingDialog()
        if (event.code == RetrofitApi.getSuccessCode()) {
            showSuccessDialog()
        } else {
            AppUtil.showToastObject(event.message)
        }
    }

    private fun showSuccessDialog() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_with_one_btn, null)
        val dialog = CustomDialog(context, view, object : CustomDialog.OnCustomDialogListener {
            override fun onConfirm() {
                back()
            }
        })
        dialog.setConfirmText("确定")
        dialog.setDialogMessage("谢谢您的建议,我们将持续为您改进")
        dialog.setDialogTitle("提交成功")
        // Not cancelable, so only the button leaves it, which also closes the screen.
        dialog.setCancelable(false)
        dialog.show()
    }

    override fun onDestroy() {
        super.onDestroy()
        unRegEventBus()
    }

    /**
     * Each call builds a new popup and replaces menuPopup; it hides the soft keyboard and shows at
     * bottom center, and shows nothing when base_layout is null.
     */
    fun showMenu(menuText: Array<String>, vararg menuOnClickListener: View.OnClickListener) {
        menuPopup = ContextMenuPopu(this@FeedbackActivity, false, menuText, *menuOnClickListener)
        if (base_layout != null) {
            InputTool.hideSoftInput(context, currentFocus?.windowToken)
            menuPopup?.showAtLocation(base_layout!!, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, 0, 0)
        }
    }

    /**
     * One instance per menu entry, fixed to that entry's index.
     */
    inner class MenuOnClickListener(var index: Int, menuText: Array<String>) : View.OnClickListener {
        var menuText: Array<String>? = menuText

        override fun onClick(v: View) {
            val title = menuText!![index]
            iv_type_name.text = title
            // Index 0 gives 6, index 3 gives 7; the submit color is then refreshed.
            selectedType = index + 6
            updateSubmitColor()
        }
    }

    fun updateSubmitColor() {
        // Changes only the color.
        if (hasContent && selectedType != -1) {
            val primaryColor = resources.getColor(R.color.tool_bar_title_color)
            tv_right!!.setTextColor(primaryColor)
        } else {
            val colorico = resources.getColor(R.color.btn_gray_pressed_status)
            tv_right!!.setTextColor(colorico)
        }
    }

}

/*
 * Hides and shows the soft keyboard. Every hiding variant ends in hideSoftInput, which needs a
 * window token from a view or an activity.
 */
package com.elmetro.ring.util

import android.app.Activity
import android.content.Context
import android.os.IBinder
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

/**
 * 软键盘的显示与隐藏
 */
object InputTool {

    @JvmField
    val instance = this

    fun hideSoftInput(context: Context?, token: IBinder?) {
        // A missing context or token makes the call a no-op.
        if (context == null || token == null) return
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // HIDE_NOT_ALWAYS leaves open a keyboard that was shown with SHOW_FORCED.
        imm.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS)
    }

    fun hideKeyboard(context: Context?, token: IBinder?) = hideSoftInput(context, token)

    fun hideSoftInputByToken(context: Context?, token: IBinder?) = hideSoftInput(context, token)

    fun hideInput(context: Context?, token: IBinder?) = hideSoftInput(context, token)

    /**
     * Uses the focused view's token, or the decor view's token when nothing has focus.
     */
    fun hideKeyboard(activity: Activity) = hideSoftInput(activity, (activity.currentFocus ?: activity.window.decorView).windowToken)

    fun hideInput(activity: Activity) = hideKeyboard(activity)

    fun hideSoftInputFromView(editText: EditText) = hideSoftInput(editText.context, editText.windowToken)

    fun closeKeyboard(editText: EditText) = hideSoftInputFromView(editText)

    /**
     * "open" 弹出软键盘，其他值收起
     */
    fun setInputState(editText: EditText, state: String) {
        if (state == "open") {
            // Focus comes first, because the input method only opens for the focused view it is
            // serving.
            editText.requestFocus()
            val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
        } else {
            hideSoftInputFromView(editText)
        }
    }
}

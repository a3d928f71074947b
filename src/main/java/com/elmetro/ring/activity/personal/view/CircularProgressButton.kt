/*
 * A text button with two states: startProgress disables it under a fixed label, and stopProgress
 * restores a given label and enables it again.
 */
package com.elmetro.ring.activity.personal.view

import android.content.Context
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet

/**
 * 带提交状态的按钮：提交中显示进度文字且不可点，结束后恢复为给定文字
 */
class CircularProgressButton(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    fun startProgress() {
        isEnabled = false
        text = "提交中…"
    }

    fun stopProgress(text: String) {
        this.text = text
        isEnabled = true
    }
}

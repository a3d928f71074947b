/*
 * Wraps a supplied view in a focusable, wrap-content popup with a transparent background and the
 * AnimTools animation. It closes itself on a release above the view's top and notifies an optional
 * listener before each dismissal.
 */
package com.elmetro.ring.activity.question.tool

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.PopupWindow

import com.elmetro.ring.R

class DropPopup constructor(context: Context, popupWindow: View) : PopupWindow(context) {
    private val contentView=popupWindow
    private var dismissListener:DissmissListener? = null
    init {
        setContentView(contentView)
        width= WindowManager.LayoutParams.WRAP_CONTENT
        height= WindowManager.LayoutParams.WRAP_CONTENT
        isFocusable=true
        setBackgroundDrawable(ColorDrawable(0x0000000))
        animationStyle=R.style.AnimTools

        // A release whose y is smaller than contentView.top dismisses; returning true consumes
        // every touch on the view.
        contentView.setOnTouchListener(object : View.OnTouchListener{
            override fun onTouch(v: View?, event: MotionEvent): Boolean {
                val mposition=contentView.top//内容视图的顶部位置
                val y = event.y.toInt()
                if (event.action == MotionEvent.ACTION_UP) {
                    if (y < mposition) {
                        dismiss()
                    }
                }
                return true
            }
        })
    }


    interface DissmissListener{
        fun onDismiss()
    }

    /**
     * The listener runs before super.dismiss, while the popup is still showing, and is skipped
     * when null.
     */
    override fun dismiss() {
        dismissListener?.onDismiss()
        super.dismiss()
    }
}

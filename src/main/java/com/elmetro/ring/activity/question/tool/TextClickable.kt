/*
 * A ClickableSpan that forwards clicks to an optional listener and draws its text without an
 * underline, in the given color or a default one.
 */
package com.elmetro.ring.activity.question.tool

import android.graphics.Color
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class TextClickable() : ClickableSpan() {

    var listener: View.OnClickListener? = null
    /**
     * -1 marks no color chosen. Opaque white also equals -1, so it gets the default color.
     */
    var color: Int = -1

    constructor(listener: View.OnClickListener) : this() {
        this.listener = listener
    }

    constructor(listener: View.OnClickListener, color: Int) : this() {
        this.listener = listener
        this.color = color
    }

    override fun onClick(v: View) {
        listener?.onClick(v)
    }

    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
        if (color == -1) {
            ds.color = Color.parseColor("#FF8C00")
        } else {
            ds.color = color
        }
    }

}

/*
 * Centres a left compound drawable and the text together by shifting the canvas horizontally
 * before the stock drawing runs; without a left drawable it draws as usual.
 */
package com.elmetro.ring.activity.topic.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.util.AttributeSet
import com.elmetro.ring.view.OptTextView

@SuppressLint("AppCompatCustomView")
class DrawableCenterTextView : OptTextView {

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context) : super(context)

    override fun onDraw(canvas: Canvas) {
        compoundDrawables?.let {
            val drawableLeft = it[0]
            drawableLeft?.let {
                val textWidth: Float = paint.measureText(text.toString())
                val drawablePadding: Int = compoundDrawablePadding
                val drawableWidth: Int = it.intrinsicWidth
                // E.g. a width of 200, text 80, drawable 20, drawable padding 4 and right padding
                // 8 give a 120 px body, shifted 40 px right.
                val bodyWidth: Float = textWidth + drawableWidth + drawablePadding + paddingRight * 2
                canvas.translate((measuredWidth - bodyWidth) / 2, 0f)
            }
        }

        super.onDraw(canvas)
    }
}

/*
 * A ViewGroup that places visible children in rows, left to right. It wraps to a new row when the
 * next child would pass the right padding edge. onMeasure and onLayout apply the same break rule,
 * so the rows found while measuring match where children are placed. GONE children take no space
 * in either pass.
 */
package com.elmetro.ring.activity.question.view

import android.content.Context
import android.util.AttributeSet
import android.view.ViewGroup

/**
 * Lays its children out left to right and starts a new row when the next child no longer fits,
 * as the topic tags of a post or question need.
 */
class FlowLayout(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val maxWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight
        var x = 0
        var rowHeight = 0
        var height = 0
        var widest = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            measureChild(child, widthMeasureSpec, heightMeasureSpec)
            // A row breaks only after its first child, so a child wider than the row still gets a
            // row to itself. With 300 px free and widths 120, 120 and 100, the third child starts
            // row two and the widest row is 240.
            if (x > 0 && x + child.measuredWidth > maxWidth) {
                height += rowHeight
                x = 0
                rowHeight = 0
            }
            x += child.measuredWidth
            widest = maxOf(widest, x)
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
        height += rowHeight
        // Margins are not counted, since measureChild works from padding alone. With a zero width,
        // as an unspecified spec may give, each child takes its own row.
        setMeasuredDimension(resolveSize(widest + paddingLeft + paddingRight, widthMeasureSpec),
                resolveSize(height + paddingTop + paddingBottom, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val maxRight = r - l - paddingRight
        var x = paddingLeft
        var y = paddingTop
        var rowHeight = 0
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child.visibility == GONE) continue
            if (x > paddingLeft && x + child.measuredWidth > maxRight) {
                y += rowHeight
                x = paddingLeft
                rowHeight = 0
            }
            child.layout(x, y, x + child.measuredWidth, y + child.measuredHeight)
            x += child.measuredWidth
            rowHeight = maxOf(rowHeight, child.measuredHeight)
        }
    }

    /** Lays the tags out again after they were replaced. */
    fun refreshLayout() {
        // requestLayout reruns measure and layout, and invalidate redraws.
        requestLayout()
        invalidate()
    }
}

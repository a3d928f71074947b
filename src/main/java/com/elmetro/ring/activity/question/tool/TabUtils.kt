/*
 * Rewrites the tab views of a support-library TabLayout by reaching its internal tab strip through
 * reflection and changing each tab's padding, width and margins. applyTabMargins sizes each tab to
 * its label, applyFixedTabWidths gives every tab one fixed width, and setTabMargins shares the
 * strip equally by layout weight. Only tabs present at call time are changed, and a strip with no
 * children is left untouched.
 */
package com.elmetro.ring.activity.question.tool

import android.support.design.widget.TabLayout
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.util.AppUtil
import java.lang.reflect.Field

object TabUtils {
    /**
     * Reads the private fields "slidingTabIndicator" and "textView" (design library 28) by reflection. If either is absent, the
     * error is printed and the remaining tabs are left as they are.
     */
    fun applyTabMargins(tabs: TabLayout) {
        try {
            val field = tabs.javaClass.getDeclaredField("slidingTabIndicator")
            field.isAccessible = true
            val mTabStrip = field[tabs] as LinearLayout
            // Each tab gets this many pixels on both sides.
            val margin = AppUtil.dpToPx(10f)
            for (i in 0..mTabStrip.childCount - 1) {
                val tabView = mTabStrip.getChildAt(i)
                val textViewField = tabView.javaClass.getDeclaredField("textView")
                textViewField.isAccessible = true
                val mTextView = textViewField[tabView] as TextView
                tabView.setPadding(0, 0, 0, 0)
                //计算下宽度，使用他自适应后的宽度
                var width = 0
                // Before layout the label width is 0. measure(0, 0) passes UNSPECIFIED specs, so
                // measuredWidth becomes the label's natural text width.
                width = mTextView.width
                if (width == 0) {
                    mTextView.measure(0, 0)
                    width = mTextView.measuredWidth // 获取最终宽度
                }
                // The strip is a LinearLayout, so its children carry LinearLayout.LayoutParams,
                // and reassigning them requests a new layout.
                val params = tabView.layoutParams as LinearLayout.LayoutParams
                //宽度替换
                params.width = width
                params.leftMargin = margin
                params.rightMargin = margin
                tabView.layoutParams = params
                tabView.invalidate()
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * This uses the same reflective walk as applyTabMargins, but every tab gets a 50dp width and
     * 5dp margins on each side whatever its label's size.
     */
    fun applyFixedTabWidths(tabs: TabLayout) {
        try {
            val field = tabs.javaClass.getDeclaredField("slidingTabIndicator")
            field.isAccessible = true
            val mTabStrip = field[tabs] as LinearLayout
            val margin = AppUtil.dpToPx(5f)
            for (i in 0..mTabStrip.childCount - 1) {
                val tabView = mTabStrip.getChildAt(i)
                val textViewField = tabView.javaClass.getDeclaredField("textView")
                textViewField.isAccessible = true
                val mTextView = textViewField[tabView] as TextView
                tabView.setPadding(0, 0, 0, 0)
                var width = 0
                width = mTextView.width
                if (width == 0) {
                    mTextView.measure(0, 0)
                    width = mTextView.measuredWidth
                }
                val params = tabView.layoutParams as LinearLayout.LayoutParams
                params.width = AppUtil.dpToPx(50f)
                params.leftMargin = margin
                params.rightMargin = margin
                tabView.layoutParams = params
                tabView.invalidate()
            }
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
    }

    /**
     * Each tab gets width 0, weight 1 and full height, so the tabs divide the strip equally, with
     * the given dp margins. Unlike the other two methods, a missing field or failed access is
     * printed and then the !! dereference throws NullPointerException.
     */
    fun setTabMargins(tabLayout: TabLayout, marginLeft: Float, marginRight: Float) {
        var marginLeft = marginLeft
        var marginRight = marginRight
        var tabViewField: Field? = null
        try {
            tabViewField = tabLayout.javaClass.getDeclaredField("slidingTabIndicator")
        } catch (e: NoSuchFieldException) {
            e.printStackTrace()
        }
        tabViewField!!.setAccessible(true)
        var slidingTabStrip: LinearLayout? = null
        try {
            slidingTabStrip = tabViewField[tabLayout] as LinearLayout
        } catch (e: IllegalAccessException) {
            e.printStackTrace()
        }
        // The conversion yields whole pixels, so the Float round trip and toInt below lose
        // nothing.
        marginLeft = AppUtil.dpToPx(marginLeft).toFloat()
        marginRight = AppUtil.dpToPx(marginRight).toFloat()
        val c = slidingTabStrip!!.childCount
        for (i in 0 until c) {
            val tabView = slidingTabStrip.getChildAt(i)
            tabView.setPadding(0, 0, 0, 0)
            val layoutParams = LinearLayout.LayoutParams(
                0,
                ViewGroup.LayoutParams.MATCH_PARENT,
                1f
            )
            //每个标签使用相同的间隔
            layoutParams.leftMargin = marginLeft.toInt()
            layoutParams.rightMargin = marginRight.toInt()
            tabView.layoutParams = layoutParams
            tabView.invalidate()
        }
    }
}

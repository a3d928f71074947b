/*
 * Forwards a click to listener only when over 1000 ms have passed since the last forwarded one;
 * clicks at t, t+500 and t+1001 forward the first and third.
 */
package com.elmetro.ring.util

import android.view.View
import java.util.Calendar

/**
 * 防止重复点击的监听器，间隔时间内的再次点击会被忽略
 */
open class OnNoDoubleClickListener constructor(val listener: (View) -> Unit) :
    View.OnClickListener {
    val intervalMillis = 1000 // 单位: 毫秒

    private var lastClickTime: Long = 0

    override fun onClick(v: View) {
        val time = Calendar.getInstance().timeInMillis
        if (time - lastClickTime > intervalMillis) {
            lastClickTime = time
            listener(v)
        }
    }

}

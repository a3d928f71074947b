/*
 * Small Android helpers: EventBus posting, a fixed-tag log line, lenient int parsing, a one-shot
 * global-layout hook, visibility setters, and height setters that cast layoutParams by a numeric
 * container code. The functions share no state. The file JvmName lets Java call them as static
 * methods on LiteUtilKt.
 */
@file:JvmName("LiteUtilKt")

package com.elmetro.ring.util

import android.os.Build
import android.support.constraint.ConstraintLayout
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import android.widget.RelativeLayout
import org.greenrobot.eventbus.EventBus

/***
 * 通过 EventBus 发送事件
 */
fun Any.postEvent(event: Any) {
    // The receiver is not used. The event goes to the default EventBus, which hands it to
    // subscribers registered for its type.
    EventBus.getDefault().post(event)
}

/**
 * 同上，sender 只标明发送方
 */
@JvmName("postEventFrom")
fun postEvent(sender: Any?, event: Any) {
    // sender is not used either. The JvmName above is needed because the extension also compiles
    // to a static postEvent(Object, Object).
    EventBus.getDefault().post(event)
}

fun Any.logInfo(result: String) {
    Log.i("aaaa", "" + result)
}

/**
 * Returns -1 for empty, non-numeric or out-of-Int-range text: "42" gives 42, while "4x" and
 * "3000000000" both give -1, so a real "-1" can't be told apart.
 */
fun parseIntOrDefault(string: String): Int {
    return try {
        string.toInt()
    } catch (e: Exception) {
        -1
    }
}

/***
 * 只会调用一次的 addOnGlobalLayoutListener
 */
fun View.runOnGlobalLayout(action: () -> Unit) {
    // The listener is removed from the view's current observer, since the one it was added to may
    // have been merged into the window's observer on attach.
    val observer = viewTreeObserver
    observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
        override fun onGlobalLayout() {
            // Removal is done only from API 16, where removeOnGlobalLayoutListener exists, and it
            // happens before action so action does not run again on later layout passes.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                this@runOnGlobalLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
            }

            action()
        }
    })
}


/**
 * The receiver is ignored and only the argument view changes; GONE below frees its layout space,
 * while INVISIBLE keeps it.
 */
fun View.showView(view: View) {
    view.visibility = View.VISIBLE
}

fun View.hideView(view: View) {
    view.visibility = View.GONE
}

fun View.makeInvisible(view: View) {
    view.visibility = View.INVISIBLE
}


// viewType: 0 = ConstraintLayout, 1 = LinearLayout, 2 = RelativeLayout
fun View.setHeightDp(viewType: Int, height: Float) {
    var params: ViewGroup.LayoutParams? = null
    // viewType 0, 1 or 2 picks the cast; a mismatch with the real params type throws
    // ClassCastException, and any other number leaves params null so nothing changes.
    when (viewType) {
        0 -> {
            params = this.layoutParams as ConstraintLayout.LayoutParams
        }
        1 -> {
            params = this.layoutParams as LinearLayout.LayoutParams
        }
        2 -> {
            params = this.layoutParams as RelativeLayout.LayoutParams
        }
    }
    if (params != null) {
        params!!.height = AppUtil.dpToPx(height)
        // Assigning layoutParams back makes the view request a new layout with the new height.
        layoutParams = params
    }
}


// viewType: 0 = ConstraintLayout, 1 = LinearLayout, 2 = RelativeLayout
fun View.setHeight(viewType: Int, height: Int) {
    var params: ViewGroup.LayoutParams? = null
    when (viewType) {
        0 -> {
            params = this.layoutParams as ConstraintLayout.LayoutParams
        }
        1 -> {
            params = this.layoutParams as LinearLayout.LayoutParams
        }
        2 -> {
            params = this.layoutParams as RelativeLayout.LayoutParams
        }
    }

    if (params != null) {
        // height is set as given, in pixels, with no conversion.
        params!!.height = height
        layoutParams = params
    }
}

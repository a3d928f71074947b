/*
 * A toolbar view that inflates its own layout into itself from each constructor. It exposes
 * setters for the title, the back and right buttons, a right text label and the outer icon
 * buttons. Every setter looks up its child by id on each call, and the icon and text setters also
 * make their target visible. initStatusBar sizes or hides the status bar spacer and wires the back
 * button.
 */
package com.elmetro.ring.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener

class DrownToolBar : LinearLayout {
    constructor(context: Context) : super(context) {
        inflateToolbar()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateToolbar()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        inflateToolbar()
    }

    /**
     * Attaches the inflated layout directly to this LinearLayout, so every lookup below searches
     * its children.
     */
    fun inflateToolbar() {
        LayoutInflater.from(getContext()).inflate(R.layout.drown_toolbar, this)
    }

    fun findCachedView(id: Int): View = findViewById(id)

    fun setTitle(title: String) {
        findViewById<TextView>(R.id.toolbar_title).setText(title)
    }

    fun setRightTextVisibility(visibility: Int) {
        findViewById<TextView>(R.id.tv_right).visibility = visibility
    }

    /**
     * Setting the text also reveals the right label, so callers need not call
     * setRightTextVisibility as well.
     */
    fun setRightText(msg: String) {
        findViewById<TextView>(R.id.tv_right).text = msg
        findViewById<TextView>(R.id.tv_right).visibility = View.VISIBLE
    }

    fun setRightIcon(resId: Int) {
        findViewById<ImageButton>(R.id.btn_right).setImageResource(resId)
        findViewById<ImageButton>(R.id.btn_right).visibility = View.VISIBLE
    }

    fun setBackVisibility(visibility: Int) {
        findViewById<ImageButton>(R.id.btn_back).visibility = visibility
    }

    fun setBackIcon(resId: Int) {
        findViewById<ImageButton>(R.id.btn_back).setImageResource(resId)
        findViewById<ImageButton>(R.id.btn_back).visibility = View.VISIBLE
    }

    /**
     * The status bar spacer must sit in a RelativeLayout, or the params cast throws. Showing the
     * spacer sizes it to the status bar height and turns off fitsSystemWindows on base_layout, so
     * content draws under the bar. Hiding the spacer lets base_layout fit the system window
     * instead.
     */
    fun initStatusBar(showStatusBar: Boolean, base_layout: View, act: Activity) {
        if (showStatusBar) {
            val params = findViewById<View>(R.id.view_statusbar).layoutParams as RelativeLayout.LayoutParams
            params.height = AppUtil.getStatusBarHeight()
            findViewById<View>(R.id.view_statusbar).layoutParams = params
            findViewById<View>(R.id.view_statusbar).visibility = View.VISIBLE
            base_layout.fitsSystemWindows = false
        } else {
            findViewById<View>(R.id.view_statusbar).visibility = View.GONE
            base_layout.fitsSystemWindows = true
        }
        // The back button is wired only here, so a toolbar whose initStatusBar is never called has
        // no back action.
        findViewById<ImageButton>(R.id.btn_back).bindNoDoubleClickListener {
            act.finish()
        }
    }

    fun setRightOutsideIcon(resId: Int) {
        findViewById<ImageButton>(R.id.btn_right_outside).setImageResource(resId)
        findViewById<ImageButton>(R.id.btn_right_outside).visibility = View.VISIBLE
    }

    fun setBackOutsideIcon(resId: Int) {
        findViewById<ImageButton>(R.id.btn_back_outside).setImageResource(resId)
        findViewById<ImageButton>(R.id.btn_back_outside).visibility = View.VISIBLE
    }
}

/*
 * Builds a popup menu from a vertical list of text rows, each followed by a divider, plus an
 * optional cancel row. While it is open, a dimmed full-screen overlay is attached to the activity.
 * Both constructors run initMenu, which inflates the layout, attaches the overlay hidden and fills
 * the row container. showAtLocation shows and animates the overlay before opening the popup, and
 * dismiss hides and detaches the overlay before closing it. A click on an item closes the popup
 * first and then runs the listener at that item's position.
 */
package com.elmetro.ring.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import com.elmetro.ring.R

class ContextMenuPopu : PopupWindow{
    /**
     * This is shared by the cancel row and goes through the overridden dismiss, so the overlay is
     * removed too.
     */
    private  val  cancelListener = View.OnClickListener {
        dismiss()
    }
    private  var menuView:View? = null
    private  var backgroundView:View? = null
    private  var menuContainer: LinearLayout? = null
    private  var gradualAnimation:Animation? = null
    /**
     * showCancel defaults to true here. Listeners are matched to the menu texts by position.
     */
    constructor(context:Context,menuText:Array<String>, vararg contextMenuOnClickListener:View.OnClickListener):super(){
        initMenu(context ,true,menuText, *contextMenuOnClickListener)
    }
    constructor(context:Context,showCancel:Boolean,menuText:Array<String>,vararg contextMenuOnClickListener:View.OnClickListener):super(){
        initMenu(context ,showCancel,menuText, *contextMenuOnClickListener)
    }

    /**
     * context must be an Activity, or the cast that adds the overlay throws. Each call adds
     * a hidden overlay to the activity; dismiss removes it.
     */
    fun initMenu(context:Context, showCancel:Boolean, menuTexts: Array<String>?, vararg contextMenuOnClickListener: View.OnClickListener) {
        menuView = LayoutInflater.from(context).inflate(R.layout.menu_bottom, null)
        // Dimmed overlay added over the activity content while the menu is shown
        backgroundView = android.view.View(context)
        backgroundView!!.setBackgroundColor(context.getResources().getColor(R.color.alpha_black))
        gradualAnimation = AnimationUtils.loadAnimation(context, R.anim.gradually)
        backgroundView!!.setAnimation(gradualAnimation)
        backgroundView!!.setVisibility(View.GONE)
        (context as Activity).addContentView(backgroundView,ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        menuContainer = menuView!!.findViewById<LinearLayout>(R.id.context_menus)
        menuContainer!!.removeAllViews()
        if(menuTexts!=null){
            val l = menuTexts.size
            for( i in menuTexts.indices){
                val itemView = TextView(context)
                itemView.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.context_menu_item_height)))
                itemView.setBackgroundResource(R.drawable.btn_pop_win_selector)
                itemView.setGravity(Gravity.CENTER)
                itemView.setTextColor(Color.parseColor("#666666"))
                itemView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
                itemView.setText(menuTexts[i])
                // Click handlers are attached only when the listener count equals the item count;
                // otherwise every item is inert. For example, with 3 texts and 2 listeners, no
                // item responds.
                if( contextMenuOnClickListener.size == l) {
                    var i = i
                    itemView.setOnClickListener { v->
                        dismiss()
                        contextMenuOnClickListener[i].onClick(v)
                    }
                }
                // A 1px divider follows every item, including the last one, so the cancel row sits
                // below a divider.
                val divider = TextView(context)
                divider.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1))
                divider.setBackgroundColor(Color.parseColor("#aaa59a"))
                menuContainer!!.addView(itemView)
                menuContainer!!.addView(divider)
            }

            // The cancel row is added only inside the null check, so a null menuTexts gives no
            // cancel row even when showCancel is true.
            if(showCancel){
                val cancel = TextView(context)
                cancel.setLayoutParams(LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, context.getResources().getDimensionPixelSize(R.dimen.context_menu_item_height)))
                cancel.setBackgroundResource(R.drawable.btn_pop_win_cancel_selector)
                cancel.setGravity(Gravity.CENTER)
                cancel.setTextColor(Color.parseColor("#666666"))
                cancel.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16F)
                cancel.setText(context.getResources().getText(R.string.cancel))
                cancel.setOnClickListener(cancelListener)
                menuContainer!!.addView(cancel)
            }
        }
        setContentView(menuView)
        width = ViewGroup.LayoutParams.MATCH_PARENT
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        // Together with the background drawable below, this lets a touch outside the popup close
        // it through dismiss.
        isFocusable = true
        isOutsideTouchable = true
        animationStyle = R.style.DialogAnimation
        setBackgroundDrawable(ColorDrawable(0))
        // This consumes every touch on the content view. A release at a y above menuView's top
        // offset dismisses the popup.
        menuView!!.setOnTouchListener { _, event->
            val top = menuView!!.getTop()
            val y = event.getY().toInt()
            if (event.getAction() == MotionEvent.ACTION_UP && y < top) {
                dismiss()
            }
            true
        }
    }

    /**
     * Hides and detaches the overlay before the popup itself closes. This also applies when the
     * close comes from an item, the cancel row or an outside touch.
     */
    override fun dismiss() {
        hideBackground()
        super.dismiss()
    }

    /**
     * The overlay goes first, so the dim layer is attached and animating when the popup appears.
     */
    override fun showAtLocation(parent: View?, gravity: Int, x: Int, y: Int) {
        showBackground()
        super.showAtLocation(parent, gravity, x, y)
    }

    fun showBackground(){
        // hideBackground detaches the overlay, so a second show re-attaches it to the activity
        // held as the overlay's context.
        if (backgroundView!!.parent == null) {
            (backgroundView!!.context as Activity).addContentView(backgroundView,ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT))
        }
        backgroundView!!.setVisibility(View.VISIBLE)
        backgroundView!!.startAnimation(gradualAnimation)
    }

    /**
     * Leaves the view detached; showBackground adds it back on the next show.
     */
    fun hideBackground(){
        backgroundView!!.setVisibility(View.GONE)
        (backgroundView!!.parent as? ViewGroup)?.removeView(backgroundView)
    }

}

/*
 * Shows a list of image paths as a grid of square thumbnails with one check box per cell, and
 * keeps each box's state in a shared MyCheckManager keyed by path. The cell size is computed once
 * from the screen width and used for every cell. Each bind loads the image with Glide, makes a tap
 * on the photo toggle the box, and sets the box from the manager. Checking a box calls
 * checkWithFeedback with the path, this adapter and the position; unchecking calls removeKey.
 */
package com.elmetro.ring.activity.album.tool

import android.app.Activity
import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener

class SelectPicImageAdapter(context: Context, listData: MutableList<String>) :
        BaseAdapter<String>(context, listData) {
    var itemSize: Int
    var checkManager: MyCheckManager? = null

    init {
        checkManager = MyCheckManager.getInstance(context)
        // Four cells share the screen width minus 2 dp, with integer division: a 1080 px screen
        // where 2 dp is 6 px gives (1080 - 6) / 4 = 268 px per side. The context must be an
        // Activity or this cast throws.
        itemSize = (AppUtil.getScreenWidth(context as Activity) - AppUtil.dpToPx(2f)) / 4
    }

    /**
     * Inside the check box lambda in ContentViewHolder, this refers to the holder, so this method
     * hands the adapter itself to the manager.
     */
    fun self(): SelectPicImageAdapter {
        return this
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
        v.layoutParams = RelativeLayout.LayoutParams(itemSize, itemSize)
        return ContentViewHolder(v)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ContentViewHolder
        holder.bind(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var photoView: ImageView

        init {
            photoView = v.findViewById<View>(R.id.iv_photo) as ImageView
        }

        fun bind(i: Int) {
            val v = itemView
            val s = list[i]
            Glide.with(v.context)
                    .load(s)
                    .apply(AppUtil.getImageRequestOptions().priority(Priority.HIGH))
                    .thumbnail(0.1f).into(v.findViewById<View>(R.id.iv_photo) as ImageView)
            v.findViewById<View>(R.id.iv_photo).bindNoDoubleClickListener {
                val checkBox = v.findViewById<View>(R.id.cb_child) as CheckBox
                checkBox.toggle()
            }
            // The layout has both a check image and a check box, and this grid shows only the box.
            v.findViewById<View>(R.id.iv_check).visibility = View.GONE
            v.findViewById<CheckBox>(R.id.cb_child).visibility = View.VISIBLE
            // The listener captures this bind's path and position. A recycled view gets a new
            // listener that replaces the one from its previous item.
            v.findViewById<CheckBox>(R.id.cb_child).setOnCheckedChangeListener { buttonView, isChecked ->
                if (isChecked) {
                    checkManager!!.checkWithFeedback(s, self(), i)
                } else
                    checkManager!!.removeKey(s)
            }
            // The listener is attached before this assignment. If the stored state differs from
            // the recycled box's current state, the listener runs and calls the manager for this
            // path.
            v.findViewById<CheckBox>(R.id.cb_child).isChecked = checkManager!!.isChecked(s)
        }
    }
}

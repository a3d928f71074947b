/*
 * Shows background photos in a grid of cells, each a third of the screen wide, and can end with an
 * add tile; it tracks a single selected photo by id. The view type decides which layout a cell
 * inflates and how it binds. Tapping a photo toggles selectedId and refreshes the whole list, so
 * only the matching row shows its tick, and reports a new selection through listener. The add tile
 * reports its position through the same listener.
 */
package com.elmetro.ring.activity.memor.tool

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
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PhotoItem
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener

class MemorBgAdapter(context: Context, listData: MutableList<PhotoItem>) : BaseAdapter<PhotoItem>(context, listData) {
    var listener: OnAdapterClickListener? = null
    var screenWidth: Int = 0
    var screenHeight: Int = 0
    /**
     * View type for the trailing add tile, matched in createItemViewHolder and again in bind.
     */
    val addViewType = 1

    /**
     * Id of the one selected photo; it is set back to an empty string when that photo is tapped
     * again.
     */
    var selectedId = ""

    /**
     * The context must be an Activity or this cast throws; the screen size is read once here and
     * later drives cell sizing.
     */
    init {
        screenWidth = AppUtil.getScreenWidth(context as Activity)
        screenHeight = AppUtil.getScreenHeight(context)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }


    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var v: View
        when (viewType) {
            addViewType -> v = LayoutInflater.from(parent.context).inflate(R.layout.item_memor_add_bg, parent, false)
            else -> v = LayoutInflater.from(parent.context).inflate(R.layout.item_grid, parent, false)
        }
        val width = (AppUtil.dpToPx(0f))
        // Cells are a third of the screen width and keep the screen's aspect ratio, e.g. 1080x1920
        // with a zero margin gives 360x640.
        val realWidth = (screenWidth - width) / 3
        val realHeight = realWidth * screenHeight / screenWidth
        v.layoutParams = (RelativeLayout.LayoutParams(realWidth, realHeight))
        return ContentViewHolder(v)
    }

    override fun getItemViewType(position: Int): Int {
        // The add tile sits just past the last photo and only when headerCount is positive, e.g.
        // position 5 when there are 5 photos.
        if (headerCount > 0 && position == list.size) {
            return addViewType
        } else {
            return super.getItemViewType(position)
        }
    }

    override fun getItemCount(): Int {
        // Adds headerCount to the base count so the add tile's slot exists.
        return super.getItemCount() + headerCount
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(position: Int) {
            // The add tile reports the position captured when it was bound.
            if (getItemViewType(position) == addViewType) {
                itemView.findViewById<RelativeLayout>(R.id.content_layout).bindNoDoubleClickListener {
                    listener?.onItemClick(position)
                }
            } else {
                val it = list[position]
                Glide.with(itemView.context).load(it.url + AppUtil.imageSizeSuffix)
                        .thumbnail(0.1f).into(itemView.findViewById<ImageView>(R.id.iv_photo))
                val photoView = itemView.findViewById<ImageView>(R.id.iv_photo)
                photoView.bindNoDoubleClickListener { _ ->
                    val isChecked = itemView.findViewById<ImageView>(R.id.iv_check).isShown
                    if (!isChecked) {
                        if (selectedId != it.id) {
                            selectedId = it.id
                            // A full refresh clears the tick on the previously selected row, so
                            // only one photo stays selected.
                            notifyDataSetChanged()
                            listener?.onPhotoSelected(selectedId, it.url)
                        }
                    } else {
                        if (selectedId == it.id) {
                            // Tapping the selected photo clears the selection without calling the
                            // listener.
                            selectedId = ""
                            notifyDataSetChanged()
                        }
                    }
                }
                // 隐藏多选框
                val checkBox = itemView.findViewById<CheckBox>(R.id.cb_child)
                checkBox.visibility = View.GONE
                // 选中状态
                val ivCheck = itemView.findViewById<ImageView>(R.id.iv_check)
                if (selectedId == it.id) {
                    ivCheck.visibility = View.VISIBLE
                } else {
                    ivCheck.visibility = View.GONE
                }
            }
        }
    }

    interface OnAdapterClickListener {
        fun onItemClick(position: Int)
        fun onPhotoSelected(id: String, url: String)
    }

    fun appendItems(listData: MutableList<PhotoItem>) {
        val positionStart = list.size
        list.addAll(listData)
        notifyItemRangeInserted(positionStart, listData.size)
        // Rebinds from the first new item to the end so the add tile, whose position has moved,
        // captures its new position.
        notifyItemRangeChanged(positionStart, itemCount - positionStart)
    }
}

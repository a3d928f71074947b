/*
 * Shows Category items as rows with a logo and a title, and reports taps on a row.
 * createItemViewHolder inflates love_tool_item into a ContentViewHolder, and bindItemViewHolder
 * casts the holder back and binds it by position. The click callback receives both the item and
 * the position it was bound at.
 */
package com.elmetro.ring.activity.personal.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Category
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.love_tool_item.view.*

class LoveToolAdapter(
        context: Context,
        listData: List<Category>,
        val itemClick: (Category, Int) -> Unit) : BaseAdapter<Category>(context, listData) {

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bindData(position)
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.love_tool_item, parent, false)
        return ContentViewHolder(itemView)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bindData(position: Int) = with(itemView) {
            val item = getItem(position)
            Glide.with(context).load(item.logo).apply(RequestOptions().centerCrop()).into(iv_logo)
            tv_title.text = item.title
            // The listener is set again on every bind, so a recycled row reports the item and
            // position of its latest bind.
            item_layout.bindNoDoubleClickListener { itemClick(item, position) }
        }
    }


    // Reads the base class's list, not the constructor argument of the same name.
    val listData
        get() = list

    fun getItem(position: Int) = listData[position]
}

/*
 * Shows a list of PostInfo items in a RecyclerView. createItemViewHolder inflates active_list_item
 * into a ContentViewHolder that carries the itemClick callback. bindItemViewHolder casts the
 * holder and passes it the post at that position. ContentViewHolder.bind fills the ActiveItem
 * container and sends taps back through itemClick, along with the post and its position.
 */
package com.elmetro.ring.activity.community.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.ActiveItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PostInfo

class ActiveAdapter(context: Context, listData: List<PostInfo>, val itemClick: (PostInfo, Int) -> Unit) : BaseAdapter<PostInfo>(context, listData) {

    fun getPostList(): List<PostInfo> {
        return list as List<PostInfo>
    }

    fun getPost(position: Int): PostInfo {
        return getPostList()[position]
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(context, LayoutInflater.from(parent.context).inflate(R.layout.active_list_item, parent, false), itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as PostInfo, position)
    }

    class ContentViewHolder(val context: Context, v: View, val itemClick: (PostInfo, Int) -> Unit) : RecyclerView.ViewHolder(v) {

        fun bind(model: PostInfo, position: Int) {
            itemView.findViewById<ActiveItem>(R.id.post_item_container).setInfo(model)
            // The lambda captures the position given at bind time, so a tap reports that position
            // even if the list has shifted since then without a rebind.
            itemView.findViewById<ActiveItem>(R.id.post_item_container).setOnClickListener {
                itemClick(model, position)
            }
        }

    }

}

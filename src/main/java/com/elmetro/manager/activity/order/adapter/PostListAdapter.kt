/*
 * Displays PostInfo entries in a RecyclerView using post_list_item rows, and passes each row tap
 * to itemClick along with the post and the position it was bound at. createItemViewHolder inflates
 * one row per view holder. bindItemViewHolder refills it on every bind, casting the entry to
 * PostInfo and handing it to the nested ContentViewHolder.
 */
package com.elmetro.manager.activity.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.PostItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PostInfo

class PostListAdapter(
        context: Context,
        listData: MutableList<PostInfo>,
        val itemClick: ((PostInfo, Int) -> Unit)
) : BaseAdapter<PostInfo>(context, listData) {
    /**
     * Casts the base class's list on every read. getItemAt indexes into it and throws
     * IndexOutOfBoundsException for a position outside 0 until items.size.
     */
    val items
        get() = list as List<PostInfo>

    fun getItemAt(position: Int) = items[position]

    var editMode: Boolean = false

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.post_list_item, parent, false)

        return ContentViewHolder(context, view, itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as PostInfo, position)
    }

    class ContentViewHolder(
            val context: Context,
            v: View,
            val itemClick: ((PostInfo, Int) -> Unit)
    ) : RecyclerView.ViewHolder(v) {
        fun bind(model: PostInfo, position: Int) {
            // R.id.post_item_container must be a PostItem in post_list_item, or the call on it fails with
            // a ClassCastException.
            itemView.findViewById<PostItem>(R.id.post_item_container)
                    .setInfo(model)
            // setOnClickListener replaces the listener from this row's previous bind, so a
            // recycled row reports only the post and position from its latest bind.
            itemView.findViewById<PostItem>(R.id.post_item_container).setOnClickListener {
                itemClick.invoke(model, position)
            }
        }
    }
}

/*
 * Shows Follow entries in a RecyclerView using follow_list_item rows, and passes each tap to
 * itemClick with the entry and its position. ContentViewHolder is an inner class, so it fetches
 * the entry itself through getItemAt and uses the adapter's itemClick directly. bindItemViewHolder
 * only hands it the position and the current editMode.
 */
package com.elmetro.manager.activity.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.FollowItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Follow

class FollowAdapter(
        context: Context,
        listData: MutableList<Follow>,
        val itemClick: ((Follow, Int) -> Unit)
) : BaseAdapter<Follow>(context, listData) {
    val items
        get() = list

    fun getItemAt(position: Int) = items[position]

    /**
     * Read at bind time and passed to FollowItem.setInfo, so a change reaches only rows that are
     * bound again after it.
     */
    var editMode: Boolean = false

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.follow_list_item, parent, false)

        return ContentViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position, editMode)
    }

    inner class ContentViewHolder(
            v: View
    ) : RecyclerView.ViewHolder(v) {
        /**
         * The click lambda captures position as it was at this bind, and a tap on this row reports
         * that value. Setting the listener replaces the one from the row's previous bind.
         */
        fun bind(position: Int, editMode: Boolean) {
            val follow = getItemAt(position)

            itemView.findViewById<FollowItem>(R.id.item_view)
                    .setInfo(follow, position, editMode)
            itemView.findViewById<LinearLayout>(R.id.item_layout).setOnClickListener {
                itemClick.invoke(follow, position)
            }
        }
    }
}

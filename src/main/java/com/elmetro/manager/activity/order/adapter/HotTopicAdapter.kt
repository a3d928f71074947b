/*
 * Lists Topic items in a RecyclerView with hot_topic_list_item rows, and sends row taps to
 * itemClick with the topic and its position. createItemViewHolder inflates a row and wraps it in
 * the nested ContentViewHolder, which keeps its own reference to the callback. bindItemViewHolder
 * then casts each entry to Topic and binds it.
 */
package com.elmetro.manager.activity.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.topic.view.HotTopicItem
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.bindNoDoubleClickListener

class HotTopicAdapter(
        context: Context,
        listData: MutableList<Topic>,
        val itemClick: ((Topic, Int) -> Unit)
) : BaseAdapter<Topic>(context, listData) {
    val items
        get() = list as List<Topic>

    fun getItemAt(position: Int) = items[position]

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.hot_topic_list_item, parent, false)

        return ContentViewHolder(context, view, itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as Topic, position)
    }

    class ContentViewHolder(
            val context: Context,
            v: View,
            val itemClick: ((Topic, Int) -> Unit)
    ) : RecyclerView.ViewHolder(v) {
        /**
         * item_layout is looked up here as a HotTopicItem, so in hot_topic_list_item that id must
         * be a HotTopicItem. The same view receives both the data and the listener. The click is
         * attached through bindNoDoubleClickListener instead of setOnClickListener.
         */
        fun bind(model: Topic, position: Int) {
            itemView.findViewById<HotTopicItem>(R.id.item_layout)
                    .setInfo(model)
            itemView.findViewById<HotTopicItem>(R.id.item_layout).bindNoDoubleClickListener {
                itemClick.invoke(model, position)
            }
        }
    }
}

/*
 * Binds Topic items into RecommendHotTopicItem rows, applying one shared image size to every row
 * and reporting taps through the itemClick lambda given at construction. The adapter passes
 * itemClick to each ContentViewHolder it creates. On each bind it supplies the topic, its position
 * and the current imageSize. imageSize starts at 0 and is only read during binding, so rows that
 * are already bound keep their old size until they are bound again.
 */
package com.elmetro.ring.activity.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.topic.view.RecommendHotTopicItem
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.bindNoDoubleClick

class RecommendHotTopicAdapter(context: Context, listData: MutableList<Topic>, val itemClick: (Topic, Int) -> Unit) : BaseAdapter<Topic>(context, listData) {

    /**
     * Stays 0 until setImageSize is called, and each row receives whatever value is held when it
     * binds.
     */
    private var imageSize: Int = 0

    fun getImageSize(): Int {
        return this.imageSize
    }

    fun setImageSize(width: Int) {
        this.imageSize = width
    }

    fun getTopics(): List<Topic> {
        return list as List<Topic>
    }

    fun getTopic(position: Int): Topic {
        return getTopics()[position]
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.recommend_hot_topic_list_item, parent, false)
        return ContentViewHolder(context, view, itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ContentViewHolder
        // Each list element is cast to Topic, which assumes the base list only holds topics.
        holder.bind(list[position] as Topic, position, imageSize)
    }

    class ContentViewHolder(val context: Context, view: View, val itemClick: (Topic, Int) -> Unit) : RecyclerView.ViewHolder(view) {

        fun bind(model: Topic, position: Int, imageSize: Int) {
            // The size is applied before setInfo, so the item already has it when its content is
            // filled.
            itemView.findViewById<RecommendHotTopicItem>(R.id.item_layout).setImageSize(imageSize)
            itemView.findViewById<RecommendHotTopicItem>(R.id.item_layout).setInfo(model)
            // The handler is replaced on every bind, so a recycled view reports the topic it
            // currently shows.
            itemView.findViewById<RecommendHotTopicItem>(R.id.item_layout).bindNoDoubleClick {
                // The position is captured at bind time and is not looked up again when the tap
                // happens.
                itemClick(model, position)
            }
        }
    }
}

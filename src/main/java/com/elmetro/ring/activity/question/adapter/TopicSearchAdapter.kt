/*
 * Renders Topic rows in a RecyclerView and reports taps to a listener, with selectMode deciding
 * both whether the iv_select icon shows and which listener callback a tap fires. Each bind fills
 * the title, description and picture, then installs a fresh click handler for that row.
 */
package com.elmetro.ring.activity.question.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import org.jetbrains.anko.sdk25.coroutines.onClick

class TopicSearchAdapter(context: Context, listData: MutableList<Topic>) : BaseAdapter<Topic>(context, listData) {

    /**
     * With no listener set, taps are silently ignored.
     */
    var listener: OnAdapterListener? = null
    /**
     * Values other than "0" and "1" leave the icon's visibility as it was and make taps do
     * nothing.
     */
    var selectMode: String = "0" // 0:已点击  1：待点击

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_topic_content, parent, false)
        return ContentViewHolder(v!!)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(v: View): RecyclerView.ViewHolder(v) {
        fun bind(position: Int) {
            val topic = list[position]
            itemView.findViewById<TextView>(R.id.tv_title_item).text = topic.topicTitle
            // The colour is set as the background of the same view Glide then loads the picture
            // into, so it shows behind the image.
            itemView.findViewById<ImageView>(R.id.iv_topic_item).setBackgroundColor(nextRandomColor())
            itemView.findViewById<TextView>(R.id.tv_content_item).text = topic.description
            Glide.with(itemView.context).load(AppUtil.appendImageSuffix(topic.topicPic)).into(itemView.findViewById<ImageView>(R.id.iv_topic_item))

            // Visibility is set in both branches because recycled holders keep whatever the
            // previous row left.
            if (selectMode == "0") {
                itemView.findViewById<ImageView>(R.id.iv_select).visibility = View.VISIBLE
            } else if (selectMode == "1") {
                itemView.findViewById<ImageView>(R.id.iv_select).visibility = View.GONE
            }

            // The handler captures this bind's topic and position; each rebind replaces it.
            itemView.onClick {
                if (selectMode == "0") {
                    listener?.onTopicDeselected(topic, position)
                } else if (selectMode == "1") {
                    listener?.onTopicSelected(topic, position)
                }
            }
        }
    }

    /**
     * Mode "0" taps go to onTopicDeselected and mode "1" taps to onTopicSelected.
     */
    interface OnAdapterListener {
        fun onTopicSelected(topic: Topic, position: Int)
        fun onTopicDeselected(topic: Topic, position: Int)
    }
}

/*
 * Binds Topic entries to question_topic_item rows in a RecyclerView, with the list itself held by
 * the shared BaseAdapter. createItemViewHolder inflates a row and hands it the click lambda.
 * bindItemViewHolder passes the Topic at that position to ContentViewHolder.bind, which fills the
 * cover, title and description and wires the click. getTopics and getTopic give typed access to
 * the same list.
 */
package com.elmetro.ring.activity.question.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.bindNoDoubleClick

/**
 * itemClick receives the bound Topic together with the position captured when the row was last
 * bound.
 */
class QuestionTopicsAdapter(context: Context, listData: List<Topic>, val itemClick: (topic: Topic, position: Int) -> Unit): BaseAdapter<Topic>(context, listData) {
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(context, LayoutInflater.from(parent.context).inflate(R.layout.question_topic_item, parent, false), itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as Topic, position)
    }

    fun getTopics(): List<Topic> {
        return list as List<Topic>
    }

    fun getTopic(position: Int): Topic {
        // Throws IndexOutOfBoundsException for a position outside the list, since it indexes the
        // list directly.
        return getTopics()[position]
    }

    /**
     * Uses the context passed in for its Glide loads; only bind reads the row's child views.
     */
    inner class ContentViewHolder(val context: Context, v: View, val itemClick: (question: Topic, position: Int) -> Unit): RecyclerView.ViewHolder(v) {

        /**
         * The cover uses the topic picture when it is non-empty, otherwise the first entry of
         * images. When both are empty, iv_cover is cleared for this bind.
         */
        fun bind(model: Topic, position: Int) {
            // fall back to the first image when the topic has no cover picture
            if (!TextUtils.isEmpty(model.topicPic)) {
                Glide.with(context).load(model.topicPic).into(itemView.findViewById<ImageView>(R.id.iv_cover))
            } else {
                if (model.images.isNotEmpty()) {
                    Glide.with(context).load(model.images[0]).into(itemView.findViewById<ImageView>(R.id.iv_cover))
                } else {
                    // Loading a null model makes Glide clear the target, so a recycled row does
                    // not keep the cover of the topic it showed before.
                    Glide.with(context).load(null as String?).into(itemView.findViewById<ImageView>(R.id.iv_cover))
                }
            }

            itemView.findViewById<TextView>(R.id.tv_title).text = model.topicTitle
            itemView.findViewById<TextView>(R.id.tv_intro).text = model.description

            // The listener is set again on every bind, so a recycled row reports the model and
            // position it currently shows rather than older ones.
            itemView.findViewById<RelativeLayout>(R.id.item_layout).bindNoDoubleClick {
                itemClick(model, position)
            }
        }
    }
}

/*
 * Shows each Comment from BaseAdapter's list as one rich-text line: the replier's nickname, a
 * reply icon, the target nickname with a colon, then the content with smileys. Rows are plain
 * ContentViewHolders built from item_topic_recom.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Comment
import com.elmetro.ring.util.AppUtil
import kotlinx.android.synthetic.main.item_topic_recom.view.*

class ComReplyAdapter(context:Context,listData: List<Comment>) :BaseAdapter<Comment>(context, listData){


    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return ContentViewHolder(
            LayoutInflater.from(parent!!.context).inflate(
                R.layout.item_topic_recom, parent,
                false))
    }

    // The cast holds because createItemViewHolder only creates ContentViewHolder.
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(position: Int) {
            itemView.apply {
                val item = list.get(position)
                // The content is drawn at 12sp converted to pixels, in the hint text colour. For
                // nickname "A" and toNickname "B", the line is "A", the icon, then "B:" and the
                // content.
                tv_re_content.resetText().appendText(item.nickname)
                    .appendImage("回复", R.drawable.ic_re_com)
                    .appendText(item.toNickname+":")
                    .appendSmiledText(item.content,AppUtil.spToPx(12F),R.color.input_text_hint_color)
            }
        }
    }
}

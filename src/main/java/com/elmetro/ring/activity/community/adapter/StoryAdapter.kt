/*
 * Shows Story items in a RecyclerView. Each holder gets its background color and image size once,
 * when it is created. Every bind then loads the cover, or clears it, and fills in the title,
 * subtitle and nickname. Taps go back through itemClick with the story and its position.
 */
package com.elmetro.ring.activity.community.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Story
import kotlinx.android.synthetic.main.community_story_item.view.*

class StoryAdapter(context: Context, listData: MutableList<Story>, val itemClick: (Story, Int) -> Unit) : BaseAdapter<Story>(context, listData) {

    // These are read only when a holder is created, so set both before the first layout. Holders
    // made earlier keep the old size.
    var imageWidth: Int = 0
    var imageHeight: Int = 0

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.community_story_item, parent, false)
        // The color and size are fixed per holder, so a recycled holder keeps them for every story
        // it shows later.
        return ContentViewHolder(context, view, itemClick, nextRandomColor(), imageWidth, imageHeight)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ContentViewHolder
        val story = list[position] as Story
        holder.bindStory(story, position)
    }

    class ContentViewHolder(val context: Context, v: View, val itemClick: (Story, Int) -> Unit,
                            val backgroundColor: Int, val width: Int, val height: Int) : RecyclerView.ViewHolder(v) {

        fun bindStory(model: Story, position: Int) {
            // New params carry no RelativeLayout rules, so any rules that iv_pic had from the XML
            // are dropped on every bind.
            itemView.iv_pic.layoutParams = RelativeLayout.LayoutParams(width, height)
            itemView.iv_pic.setBackgroundColor(backgroundColor)

            if (!model.cover.isNullOrEmpty()) {
                val request = RequestOptions()
                request.centerCrop()
                Glide.with(context).load(model.cover).apply(request).into(itemView.iv_pic)
            } else {
                // Clearing stops a recycled view from still showing the previous story's cover.
                Glide.with(context).clear(itemView.iv_pic)
            }

            itemView.tv_title.text = model.title
            itemView.tv_sub_title.text = model.subTitle
            itemView.tv_nickname.text = model.nickname

            // The click reports the position captured at this bind, not the holder's current
            // adapter position.
            itemView.item_layout.setOnClickListener {
                itemClick(model, position)
            }
        }

    }

    // This is a cast view of the base list, not a copy. getStory throws for any index outside the
    // list's range.
    val stories: List<Story>
        get() = list as List<Story>

    fun getStory(index: Int): Story = stories[index]

}

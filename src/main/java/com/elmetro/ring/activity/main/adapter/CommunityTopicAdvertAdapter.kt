/*
 * Lists advert images in a RecyclerView built on BaseAdapter, whose list holds the adverts.
 * createItemViewHolder inflates community_topic_advert_item into a ContentViewHolder.
 * bindItemViewHolder then hands that holder the advert at its position, and the holder loads the
 * image and wires the tap to itemClick.
 */
package com.elmetro.ring.activity.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Advert
import com.elmetro.ring.util.AppUtil
import kotlinx.android.synthetic.main.community_topic_advert_item.view.*

class CommunityTopicAdvertAdapter(context: Context, listData: List<Advert>, val itemClick: (Advert, Int) -> Unit) : BaseAdapter<Advert>(context, listData) {

    fun getAdvert(index: Int): Advert = getAdverts()[index]

    // This is an unchecked cast of the base list. getAdvert indexes into it, so an out-of-range
    // index throws.
    fun getAdverts(): List<Advert> = list as List<Advert>


    class ContentViewHolder(val context: Context, v: View, val itemClick: (Advert, Int) -> Unit) : RecyclerView.ViewHolder(v) {
        fun bind(model: Advert, position: Int) {
            // A null or empty pic falls back to the bundled resId. Otherwise the URL goes through
            // AppUtil.appendImageSuffix before it is loaded.
            if (model.pic.isNullOrEmpty()) {
                Glide.with(context)
                        .load(model.resId)
                        .into(itemView.iv_pic)
            } else {
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(model.pic))
                        .into(itemView.iv_pic)
            }

            // The position is captured at bind time, so the click reports the index this row had
            // when it was last bound.
            itemView.item_layout.setOnClickListener { itemClick.invoke(model, position) }
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder: RecyclerView.ViewHolder
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.community_topic_advert_item, parent, false)
        viewHolder = ContentViewHolder(context, itemView, itemClick)
        return viewHolder
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as CommunityTopicAdvertAdapter.ContentViewHolder
        val model = list[position] as Advert
        holder.bind(model, position)
    }
}

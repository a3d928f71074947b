/*
 * Shows Talent search results in rows built in code, one HotTalentItem per row. Binding gives each
 * row its model and position and passes the adapter's itemClick to the item view. A tap anywhere
 * on the row also calls itemClick.
 */
package com.elmetro.manager.activity.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.topic.view.HotTalentItem
import com.elmetro.ring.model.Talent

/**
 * Search results for users. Each row is a HotTalentItem with its follow button.
 */
class SearchUserAdapter(
        context: Context,
        listData: MutableList<Talent>,
        val itemClick: ((Talent, Int) -> Unit)
) : BaseAdapter<Talent>(context, listData) {

    var keyword: String = ""

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = HotTalentItem(parent.context)
        // The view is created without a parent, so its layout params are set here to fill the
        // list's width.
        view.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return ContentViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position], position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(model: Talent, position: Int) {
            (itemView as HotTalentItem).setInfo(context, model, position, itemClick)
            // The listener captures the position as it was at bind time.
            itemView.setOnClickListener { itemClick.invoke(model, position) }
        }
    }
}

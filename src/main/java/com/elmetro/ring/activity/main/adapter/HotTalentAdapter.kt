/*
 * Feeds a RecyclerView with talent rows plus one extra trailing "show all" row. getItemCount adds
 * that row, getItemViewType tags the last position with moreViewType, and createItemViewHolder
 * picks the matching layout while still using the one ContentViewHolder class.
 * ContentViewHolder.bind then checks the type again: it either fills the "show all" label and
 * wires onMoreClick, or hands the talent at that position to TalentColumnItem. The listener must
 * be set before any row binds, because bind dereferences it with !!.
 */
package com.elmetro.ring.activity.main.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.lovemgr.view.TalentColumnItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Talent
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.appendStyledText
import com.elmetro.ring.view.clearText
import com.elmetro.ring.view.setDrawableRight

class HotTalentAdapter(context: Context, listData: MutableList<Talent>) : BaseAdapter<Talent>(context, listData) {

    val moreViewType = 1
    var listener: HotTalentAdapterListener? = null

    fun getTalentList(): List<Talent> {
        return list as List<Talent>
    }

    fun getTalent(position: Int): Talent {
        return getTalentList()[position]
    }

    // One extra trailing item for the "show all" entry
    override fun getItemCount(): Int {
        // With 3 talents this returns 4, and position 3 becomes the "show all" row.
        return super.getItemCount() + 1
    }

    override fun getItemViewType(position: Int): Int {
        // itemCount already includes the extra row, so only the final index matches.
        return if (position == itemCount - 1) {
            moreViewType
        } else {
            super.getItemViewType(position)
        }
    }

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Both layouts share ContentViewHolder, so bind has to tell them apart by position rather
        // than by holder type.
        val view = LayoutInflater.from(parent.context).inflate(if (viewType == moreViewType) R.layout.hot_talent_list_more_item else R.layout.hot_talent_list_item, parent, false)
        return ContentViewHolder(view)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val holder = viewHolder as ContentViewHolder
        holder.bind(position)
    }

    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(position: Int) {
            // The type is worked out again from the position, using the same rule as
            // getItemViewType.
            if (getItemViewType(position) == moreViewType) {
                itemView.findViewById<TextView>(R.id.tv_nickname)
                        .clearText()
                        .appendStyledText("查看全部 ", 14.toFloat(), R.color.main_theme_color, false, true)
                        .setDrawableRight(R.drawable.ic_love_steward_arrow)
                // The click handler goes on the row's layout, so the whole row responds and not
                // only the label.
                itemView.findViewById<LinearLayout>(R.id.more_item_layout).bindNoDoubleClickListener {
                    listener!!.onMoreClick()
                }
            } else {
                // getTalent is only valid for positions below the talent count, and the "show all"
                // position never reaches this branch.
                itemView.findViewById<TalentColumnItem>(R.id.item_layout).setInfo(itemView.context, getTalent(position), position, listener!!)
            }
        }
    }

    interface HotTalentAdapterListener {
        fun onItemClick(data: Talent, position: Int)
        fun onMoreClick()
    }
}

/*
 * Shows each ImpressClassicBean's content text in a row and sends taps on the whole row to the
 * adapter's inherited item-click listener, with bindNoDoubleClick wrapping the handler.
 */
package com.elmetro.ring.activity.diary

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.ImpressClassicBean
import com.elmetro.ring.util.bindNoDoubleClick
import kotlinx.android.synthetic.main.impress_classic_item.view.*

class ImpressClassicAdapter(
    context: Context,
    listData: MutableList<ImpressClassicBean>
) : BaseAdapter<ImpressClassicBean>(context, listData) {

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.impress_classic_item, parent, false)
        return ContentViewHolder(view);
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(this, position)
    }

    // Nested rather than inner, so the adapter is passed into bind to reach its list and listener.
    class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bind(adapter: ImpressClassicAdapter, position: Int) {
            val bean = adapter.list[position]

            itemView.apply {
                tv_content.text = bean.content

                // The handler is bound on itemView itself, so the whole row is the tap target; it
                // captures this bind's position, and a rebind replaces it.
                bindNoDoubleClick {
                    adapter.onItemClickListener?.onItemClick(itemView, position)
                }
            }
        }
    }

}

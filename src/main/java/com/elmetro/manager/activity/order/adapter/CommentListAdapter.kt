/*
 * Shows a list of Comment objects in a RecyclerView, with one comment_list_item row for each, and
 * reports a tap on a row to the caller's itemClick. createItemViewHolder inflates the rows and
 * bindItemViewHolder fills them. The nested ContentViewHolder receives the callback through its
 * constructor, because as a non-inner class it cannot read the adapter's fields.
 */
package com.elmetro.manager.activity.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.CommentItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Comment

class CommentListAdapter(
        context: Context,
        listData: MutableList<Comment>,
        val itemClick: ((Comment, Int) -> Unit)
) : BaseAdapter<Comment>(context, listData) {
    /**
     * A read-only view of the base class's list, cast to List<Comment>. The getter runs on every
     * access, so it always reflects the list as it is at that moment.
     */
    val items
        get() = list as List<Comment>

    /**
     * Throws IndexOutOfBoundsException when position is outside 0 until items.size.
     */
    fun getItemAt(position: Int) = items[position]

    var editMode: Boolean = false

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.comment_list_item, parent, false)

        return ContentViewHolder(context, view, itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as Comment, position)
    }

    class ContentViewHolder(
            val context: Context,
            v: View,
            val itemClick: ((Comment, Int) -> Unit)
    ) : RecyclerView.ViewHolder(v) {
        /**
         * Passes the whole comment to CommentItem.setInfo. It replaces whatever listener an
         * earlier bind left on item_layout, so a recycled row reports its current comment and
         * position.
         */
        fun bind(model: Comment, position: Int) {
            itemView.findViewById<CommentItem>(R.id.item_view)
                    .setInfo(model)
            itemView.findViewById<LinearLayout>(R.id.item_layout).setOnClickListener {
                itemClick.invoke(model, position)
            }
        }
    }
}

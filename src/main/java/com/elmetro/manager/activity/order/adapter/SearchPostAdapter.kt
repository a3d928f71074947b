/*
 * Shows PostInfo search results in a RecyclerView, using the same post_list_item row as
 * PostListAdapter, and forwards row taps to itemClick with the post and its position. The adapter
 * also holds a keyword, which bindItemViewHolder reads and passes on at each bind.
 * ContentViewHolder is nested, so the callback and context reach it through its constructor.
 */
package com.elmetro.manager.activity.order.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.view.PostItem
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.PostInfo

class SearchPostAdapter(
        context: Context,
        listData: MutableList<PostInfo>,
        val itemClick: ((PostInfo, Int) -> Unit)
) : BaseAdapter<PostInfo>(context, listData) {
    val items
        get() = list as List<PostInfo>

    fun getItemAt(position: Int) = items[position]

    /**
     * Its value at bind time is what bindItemViewHolder passes to ContentViewHolder.bind, so a new
     * keyword reaches only rows bound after it is set.
     */
    var keyword: String = ""

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.post_list_item, parent, false)

        return ContentViewHolder(context, view, itemClick)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(list[position] as PostInfo, position, keyword)
    }

    class ContentViewHolder(
            val context: Context,
            v: View,
            val itemClick: ((PostInfo, Int) -> Unit)
    ) : RecyclerView.ViewHolder(v) {
        /**
         * Requires post_item_container in post_list_item to be a PostItem. The data and the click
         * listener both go onto that one view.
         */
        fun bind(model: PostInfo, position: Int, keyword: String) {
            itemView.findViewById<PostItem>(R.id.post_item_container)
                    .setInfo(model)
            itemView.findViewById<PostItem>(R.id.post_item_container).setOnClickListener {
                itemClick.invoke(model, position)
            }
        }
    }
}

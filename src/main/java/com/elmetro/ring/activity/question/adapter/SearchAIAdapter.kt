/*
 * Renders search results as title and content rows and colours the first occurrence of keyword
 * black in each. keyword is shared adapter state read on every bind, so it has to be set before
 * the list is refreshed. Rows bound earlier keep their old highlighting until they are bound
 * again. Clicks go to the base adapter's onItemClickListener with the row view and position.
 */
package com.elmetro.ring.activity.question.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Question
import com.elmetro.ring.util.bindNoDoubleClickListener

class SearchAIAdapter(context: Context, listData: List<Question>) : BaseAdapter<Question>(context, listData) {

    var keyword = ""

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_quest_search_ai, parent, false)!!)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(v: View): RecyclerView.ViewHolder(v) {

        fun bind(position: Int) {
            // Reads the adapter's list through the outer reference, which is why ContentViewHolder
            // is an inner class.
            val item = this@SearchAIAdapter.list[position]
            val parent = this@ContentViewHolder.itemView
            val title = item.title
            val content = item.content
            var stringBuilder = SpannableString(title)
            // indexOf is case-sensitive and returns the first match only, so only one occurrence
            // is coloured.
            var index = title.indexOf(keyword)
            if (index != -1) {
                // keep up to 15 characters before the keyword so the match stays visible
                if (index - 15 >= 0) {
                    // Example: a keyword at index 20 gives a start of 5, so the shown title drops
                    // its first 5 characters and the match sits at offset 15.
                    index -= 15
                    var subTitle = title.substring(index)
                    stringBuilder = SpannableString(subTitle)
                    var subIndex = subTitle.indexOf(keyword)
                    // Searching the substring finds that same occurrence, because nothing before
                    // the original index matched.
                    if (subIndex != -1) {
                        stringBuilder.setSpan(ForegroundColorSpan(parent.context.resources.getColor(R.color.black)), subIndex, subIndex + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    // With fewer than 15 leading characters the whole title is kept and the
                    // original index is used. SPAN_EXCLUSIVE_EXCLUSIVE keeps the colour from
                    // spreading to text inserted at the span's edges.
                    stringBuilder.setSpan(ForegroundColorSpan(parent.context.resources.getColor(R.color.black)), index, index + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            parent.findViewById<TextView>(R.id.tv_title).text = stringBuilder

            var contentStringBuilder = SpannableString(content)
            var contentIndex = content.indexOf(keyword)
            if (contentIndex != -1) {
                // keep up to 18 characters before the keyword so the match stays visible
                if (contentIndex - 18 >= 0) {
                    // Example: a content match at index 30 starts the text at 12, which leaves the
                    // match at offset 18 of the shown content.
                    contentIndex -= 18
                    var subContent = content.substring(contentIndex)
                    contentStringBuilder = SpannableString(subContent)
                    var subIndex = subContent.indexOf(keyword)
                    if (subIndex != -1) {
                        contentStringBuilder.setSpan(ForegroundColorSpan(parent.context.resources.getColor(R.color.black)), subIndex, subIndex + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                } else {
                    contentStringBuilder.setSpan(ForegroundColorSpan(parent.context.resources.getColor(R.color.black)), contentIndex, contentIndex + keyword.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            parent.findViewById<TextView>(R.id.tv_content).text = contentStringBuilder

            parent.bindNoDoubleClickListener {
                // The position is the one captured at bind time, and the click does nothing while
                // onItemClickListener is null.
                onItemClickListener?.onItemClick(itemView, position)
            }
        }
    }
}

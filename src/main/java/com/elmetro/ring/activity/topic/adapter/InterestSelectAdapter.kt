/*
 * Lets the user pick any number of topics, with each choice kept in a map from topicId to
 * topicTitle. A tap on a tag toggles that topic in the map, redraws only that row, then tells the
 * listener. selectAll adds every listed topic. Each row decides its highlighted or plain look from
 * the map at bind time, so the map is the single source of what is shown as selected.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.clickWithDebounce
import kotlinx.android.synthetic.main.item_interest_select.view.*
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class InterestSelectAdapter(context: Context, listData: List<Topic>) : BaseAdapter<Topic>(context, listData) {

    /**
     * Keyed by topicId, so topics that share an id share one entry. For example, tapping a topic
     * with id "7" twice adds it and then removes it.
     */
    private var selectedTopics = HashMap<String, String>()

    private var listener: OnSelectListener? = null


    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_interest_select, parent, false)
        return ContentViewHolder(v!!)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        fun bind(position: Int) {
            itemView.apply {
                val topic = list[position]
                tv_re_content!!.text = topic.topicTitle
                // The handler is set again on every bind and captures this bind's topic and
                // position.
                tv_re_content!!.clickWithDebounce {
                    if (selectedTopics.containsKey(topic.topicId)) {
                        selectedTopics.remove(topic.topicId)
                        // Rebinding the row runs the styling branch below against the updated map.
                        notifyItemChanged(position)
                    } else {
                        selectedTopics.put(topic.topicId, topic.topicTitle)
                        notifyItemChanged(position)
                    }
                    // Called after the map is updated, so the listener reads the new state through
                    // getSelectedTopics.
                    getListener()?.onSelectionChanged()
                }

                if (selectedTopics.containsKey(topic.topicId)) {
                    tv_re_content.textColor = itemView.resources.getColor(R.color.white)
                    tv_re_content.backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_topic_tag_press)
                } else {
                    tv_re_content.textColor = itemView.resources.getColor(R.color.topic_tag_text_color)
                    tv_re_content.backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_topic_tag)
                }
            }
        }
    }

    /**
     * Returns the adapter's own map, so any change the caller makes to it shows up in rows the
     * next time they are bound.
     */
    fun getSelectedTopics(): HashMap<String, String> {
        return selectedTopics
    }

    /**
     * Swaps in the caller's map without notifying, so visible rows keep their old highlight until
     * they are rebound.
     */
    fun setSelectedTopics(selectedTopics: HashMap<String, String>) {
        this.selectedTopics = selectedTopics
    }

    /**
     * put overwrites existing keys, so topics already chosen stay as single entries, and nothing
     * is ever removed. The listener is called once, even when the list is empty.
     */
    fun selectAll() {
        list.forEach {
            selectedTopics.put(it.topicId, it.topicTitle)
        }
        notifyDataSetChanged()
        getListener()?.onSelectionChanged()
    }

    fun setListener(listener: OnSelectListener?) {
        this.listener = listener
    }

    fun getListener(): OnSelectListener? {
        return listener
    }

    interface OnSelectListener {
        fun onSelectionChanged()
    }
}

/*
 * Shows topics as tags and routes taps to a listener as either a click or an edit. Each row gets
 * fixed or selector styling from the topic's isDefault value. The caller-set enabled2 flag turns
 * the row on or off and decides whether a tap handler is installed at all. The caller-set
 * selectMode is read only when a tap happens, and it picks which listener method, if any, is
 * called. Neither setter redraws rows, so a change to enabled2 only shows once rows are bound
 * again.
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
import kotlinx.android.synthetic.main.item_interest_select.view.*
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.textColor

class InterestManagerAdapter(context: Context, listData: List<Topic>) : BaseAdapter<Topic>(context, listData) {

    /**
     * Only "0", "1" and "2" have branches in the click handler, so any other string makes taps do
     * nothing. The value is read at tap time, so setSelectMode takes effect at once, with no
     * rebind.
     */
    private var selectMode = "0" //0不可选择 1可选择

    /**
     * Read only inside bind, so a new value reaches rows already on screen only when they are
     * bound again.
     */
    var enabled2 = true

    /**
     * When this is null, taps are dropped without effect, because each call goes through a safe
     * call.
     */
    private var listener: OnAdapterListener? = null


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
                isEnabled = enabled2

                // position indexes the base adapter's list, and the same topic is captured by the
                // click closure below.
                val topic = list[position]
                tv_re_content!!.text = topic.topicTitle
                // When isDefault is "0", the tag gets fixed colors. Any other value gets
                // selectors, so those tags change their look with the enabled state.
                if (topic.isDefault == "0") {
                    tv_re_content.textColor = itemView.resources.getColor(R.color.topic_tag_text_color)
                    tv_re_content.backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_topic_tag_default)

                } else {
                    tv_re_content.setTextColor(itemView.resources.getColorStateList(R.color.topic_tag_text_selector))
                    tv_re_content.backgroundDrawable = itemView.resources.getDrawable(R.drawable.btn_topic_tag_selector)
                }
                // The text view's enabled state also drives the selector colors used for topics
                // whose isDefault is not "0", so disabling the adapter dims those tags.
                tv_re_content.isFocusable = enabled2
                tv_re_content.isEnabled = enabled2
                if (enabled2) {
                    // The handler sits on the whole row, not the text view, and it reports the
                    // position captured at this bind.
                    setOnClickListener {
                        // Mode "1" always reports a click. Mode "2" reports an edit for the tag
                        // titled "..." and a click for any other tag. Mode "0" reports an edit
                        // only for topics whose isDefault is not "0". Any other mode ignores
                        // taps.
                        if(selectMode == "1"){
                            listener?.onTopicClick(topic, position)
                        }else if(selectMode == "2"){
                            if(topic.topicTitle == "..."){
                                listener?.onTopicEdit(topic, position)
                            }else{
                                listener?.onTopicClick(topic, position)
                            }
                        }else if(selectMode == "0"){
                            if(topic.isDefault != "0"){
                                listener?.onTopicEdit(topic, position)
                            }
                        }
                    }
                }
            }
        }
    }

    fun setListener(listener: OnAdapterListener?) {
        this.listener = listener
    }

    fun getListener(): OnAdapterListener? {
        return listener
    }

    /**
     * Which method fires depends on selectMode and the topic, as the branches in bind decide.
     */
    interface OnAdapterListener {
        fun onTopicClick(topic: Topic, position: Int)
        fun onTopicEdit(topic: Topic, position: Int)
    }

    fun getSelectMode(): String {
        return selectMode
    }

    fun setSelectMode(selectMode: String) {
        this.selectMode = selectMode
    }
}

/*
 * Shows a list of topics to pick from, with a "no selection" row and a title row on top when there
 * are headers. getItemViewType maps each adapter position to one of three row layouts.
 * createItemViewHolder inflates that layout, and ContentViewHolder.bind fills it after checking
 * the same type again. Positions are shifted by headerCount to reach the topic list, and user
 * actions reach the owner through clickListener.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import org.jetbrains.anko.sdk25.coroutines.onCheckedChange

class TopicSelectAdapter(context: Context, listData: MutableList<Topic>) :
		BaseAdapter<Topic>(context, listData) {

	/**
	 * May be null, in which case taps are ignored apart from the checkbox toggling.
	 */
	var clickListener: OnAdapterClickListener? = null
	/**
	 * Read only when the title row is bound, so a change shows after that row binds again.
	 */
	var tipsVisible: Boolean = false
	private val noSelectType = 1
	private val titleType = 2
	private val contentType = 3

	override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		var view: View? = null

		if (viewType == noSelectType) {
			view = LayoutInflater.from(parent.context).inflate(R.layout.item_topic_noselect, parent, false)
		} else if (viewType == titleType) {
			view = LayoutInflater.from(parent.context).inflate(R.layout.item_topic_title, parent, false)
		} else if (viewType == contentType) {
			view = LayoutInflater.from(parent.context).inflate(R.layout.item_topic_content, parent, false)
		}

		return ContentViewHolder(view!!)
	}

	/**
	 * With headers, position 0 is the no-selection row and 1 is the title; e.g. headerCount 2 and
	 * three topics put content at 2 to 4, and the footer (if shown) at 5 with the base type.
	 */
	override fun getItemViewType(position: Int): Int {
		return if (headerCount > 0 && position == 0) {
			noSelectType
		} else if (headerCount > 0 && position == 1) {
			titleType
		} else if (isShowFooter && position == list.size + headerCount) {
			super.getItemViewType(position)
		} else {
			contentType
		}
	}

	override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
		(viewHolder as ContentViewHolder).bind(position)
	}

	/**
	 * get topic
	 * @param position adapter position, headers included
	 */
	fun getTopic(position: Int): Topic {
		return list[getDataPosition(position)]
	}

	/**
	 * For example, position 3 with headerCount 2 gives topic index 1.
	 */
	fun getDataPosition(position: Int): Int {
		return position - headerCount
	}

	override fun getItemCount(): Int {
		return super.getItemCount() + headerCount
	}

	inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
		fun bind(position: Int) {
			val v = itemView
			val viewType = getItemViewType(position)
			if (viewType == noSelectType) {
				v.findViewById<RelativeLayout>(R.id.item_noselect_layout).bindNoDoubleClickListener {
					v.findViewById<CheckBox>(R.id.cb_select).toggle()
				}
				// Only checking fires onClear; unchecking does nothing.
				v.findViewById<CheckBox>(R.id.cb_select).onCheckedChange { view, isChecked ->
					if (isChecked) {
						clickListener?.onClear()
					}
				}
			} else if (viewType == contentType) {
				val topic = getTopic(position)
				v.bindNoDoubleClickListener {
					clickListener?.onTopicClick(topic)
				}
				v.findViewById<TextView>(R.id.tv_title_item).text = topic.topicTitle
				// The random color shows behind the image slot until Glide loads the topic picture
				// into the same view.
				v.findViewById<ImageView>(R.id.iv_topic_item).setBackgroundColor(nextRandomColor())
				v.findViewById<TextView>(R.id.tv_content_item).text = topic.description
				Glide.with(v.context)
						.load(AppUtil.appendImageSuffix(topic.topicPic))
						.into(v.findViewById<ImageView>(R.id.iv_topic_item))
			} else if (viewType == titleType) {
				// INVISIBLE keeps the row's space instead of collapsing it.
				if (tipsVisible) {
					v.findViewById<TextView>(R.id.title_tips).visibility = View.VISIBLE
				} else {
					v.findViewById<TextView>(R.id.title_tips).visibility = View.INVISIBLE
				}
				// With no topics the tips show a no-results message; otherwise they show a
				// heading.
				if (list.size == 0) {
					v.findViewById<TextView>(R.id.title_tips).text = "暂无话题,换个关键字试试吧~"
				} else {
					v.findViewById<TextView>(R.id.title_tips).text = "话题"
				}
			}
		}
	}

	interface OnAdapterClickListener {
		fun onTopicClick(topic: Topic)

		fun onClear()
	}
}

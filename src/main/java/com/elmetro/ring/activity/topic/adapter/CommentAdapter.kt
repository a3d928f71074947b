/*
 * Binds each Comment into an item_topic_com row showing avatar, nickname, content, counts and
 * praise state, with a nested reply list built from the comment's replyComments. Avatar and name
 * clicks open the personal screen directly, while reply and praise clicks go to the optional
 * OnCommentListener. Whether the reply list is expanded is stored on the Comment itself, so a
 * recycled row rebinding the same item shows the same state.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.User
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.item_topic_com.view.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class CommentAdapter(context: Context, listData: List<Comment>) : BaseAdapter<Comment>(context, listData) {

    /**
     * Clicks that reach this are dropped silently while it is null, so set it before users can tap
     * rows.
     */
    var listener: OnCommentListener? = null
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_topic_com, parent, false))
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    /**
     * Indexes the backing list directly, so a position outside its bounds throws instead of
     * returning null.
     */
    fun getItem(position: Int): Comment {
        return list[position]
    }

    inner class ContentViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(position: Int) {

            itemView.run {
                // The click lambdas below capture this position and this Comment object, not the
                // row.
                val data = list[position]
                // An empty avatar string loads the bundled default image instead.
                if (data.avatar.isNotEmpty()) {
                    Glide.with(context)
                        .load(data.avatar)
                        .into(iv_head)
                } else {
                    Glide.with(context)
                        .load(R.drawable.ic_default_avatar)
                        .into(iv_head)
                }
                tv_name.text = data.nickname
                DringUtil.setSmiledText(context, data.content, tv_content)
                tv_time.text = data.time
                tv_praise.text = data.praiseNum
                tv_comment_post.text = data.replyNum
                // Only "1" shows the pressed icon; every other value shows the unpressed one.
                if (data.isPraise == "1") {
                    DringUtil.setLeftDrawable(R.drawable.ic_comm_praise_press, tv_praise)
                } else {

                    DringUtil.setLeftDrawable(R.drawable.ic_comm_praise, tv_praise)
                }
                // Avatar and name both open the same screen with the same User and shared view.
                iv_head.bindNoDoubleClickListener {
                    DringUtil.startPersonalActivity(activity!!, User(data.userId, data.nickname, data.avatar), iv_head)
                }
                tv_name.bindNoDoubleClickListener {
                    DringUtil.startPersonalActivity(activity!!, User(data.userId, data.nickname, data.avatar), iv_head)
                }
                tv_comment_post.bindNoDoubleClickListener {
                    listener?.onReply(position, data)
                }
                tv_praise.bindNoDoubleClickListener {
                    // Only "0" forwards to the listener; any other value shows a toast instead.
                    if (data.isPraise == "0") {
                        listener?.onPraise(position, data)
                    } else {
                        AppUtil.showToastOnMainThread("请勿重复点赞")
                    }

                }
                // With no replies, both the toggle label and the nested list are hidden.
                if (data.replyComments.size > 0) {
                    tv_more.visibility = View.VISIBLE
                    // "0" shows a collapsed label with the count, e.g. four replies put 4 in the
                    // text; any other value shows the expanded form.
                    if (data.commentsExpandStatus == "0") {
                        tv_more.text = "更多" + data.replyComments.size + "条回复"
                        DringUtil.setRightDrawable(R.drawable.ic_comm_expand, tv_more)
                        more_recycler_view.visibility = View.GONE

                    } else {
                        tv_more.text = "收起回复"
                        DringUtil.setRightDrawable(R.drawable.ic_comm_collect, tv_more)
                        more_recycler_view.visibility = View.VISIBLE
                    }
                    // A fresh child adapter and layout manager are attached on every bind, so the
                    // nested list always reflects the current replyComments.
                    val adapter = ComReplyAdapter(context, data.replyComments)
                    adapter.recyclerView = more_recycler_view
                    more_recycler_view.layoutManager = AppUtil.createVerticalLayoutManager(context)
                    more_recycler_view.adapter = adapter
                } else {
                    tv_more.visibility = View.GONE
                    more_recycler_view.visibility = View.GONE
                }
                // Toggles the reply list between collapsed ("0") and expanded ("1")
                tv_more.onClick {

                    // Writing the new state back into data keeps it when the row scrolls away and
                    // is bound again; values other than "0" and "1" leave the row unchanged.
                    if (data.commentsExpandStatus == "0") {
                        data.commentsExpandStatus = "1"
                        tv_more.text = "收起回复"
                        DringUtil.setRightDrawable(R.drawable.ic_comm_collect, tv_more)
                        more_recycler_view.visibility = View.VISIBLE
                    } else if (data.commentsExpandStatus == "1") {
                        more_recycler_view.visibility = View.GONE
                        data.commentsExpandStatus = "0"
                        tv_more.text = "更多" + data.replyComments.size + "条回复"
                        DringUtil.setRightDrawable(R.drawable.ic_comm_expand, tv_more)
                    }
                }
                // Replaces the replyNum text set earlier, so the visible count is the number of
                // loaded replies, e.g. three entries show "3".
                tv_comment_post.text = data.replyComments.size.toString()
            }
        }


    }

    /**
     * Implemented by the host to handle reply and praise taps, receiving the adapter position and
     * the tapped Comment.
     */
    interface OnCommentListener {
        fun onReply(position: Int, data: Comment)
        fun onPraise(position: Int, data: Comment)
    }
}

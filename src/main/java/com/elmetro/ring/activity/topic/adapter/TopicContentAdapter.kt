/*
 * Binds a list of posts into RecyclerView rows from the item_topic_list layout, showing avatar,
 * name, a source label, a decorated title, counters and either a text excerpt or a cover image.
 * The holder rebuilds each row from its PostInfo on every bind, clearing appended text first
 * because rows are recycled. Taps on the avatar and the source label open other screens directly.
 * Taps on the counters and on the row itself are passed to the optional topicListener with the
 * bound position and post. The adapter's context must be an Activity.
 */
package com.elmetro.ring.activity.topic.adapter

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.bumptech.glide.Glide
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.main.base.openClassFromView
import com.elmetro.ring.activity.main.base.startIntentFromView
import com.elmetro.ring.activity.question.QuestionListActivity
import com.elmetro.ring.activity.community.PostListActivity
import com.elmetro.ring.activity.topic.HotTopicActivity
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.item_topic_list.view.*

class TopicContentAdapter(context: Context, listData: MutableList<PostInfo>) : BaseAdapter<PostInfo>(context, listData) {
    // Receives the comment, praise, collect, reply and row taps; while it is null those taps do
    // nothing.
    var topicListener : TopicListener? = null
    // Computed once at construction as half the screen width, so a 1080 px wide screen gives 540,
    // which later becomes the cover image's height. The cast fails if the adapter is built with a
    // context that is not an Activity.
    var imageWidth = AppUtil.getScreenWidth(context as Activity) / 2

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_topic_list, parent, false)!!)
    }

    // The cast holds because createItemViewHolder only ever returns ContentViewHolder.
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bindData(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        fun bindData(position: Int){
            // The listeners set below capture this position and post at bind time, so their
            // callbacks report the values from this holder's latest bind.
            val post = list[position]
            val context = itemView.context
            UserUtil.loadAvatar(context, post.avatar, itemView.iv_avatar!!)
            itemView.iv_avatar.bindNoDoubleClickListener {
                // The avatar opens the personal page only when isUser is not "0". A User built
                // from the post's id, nickname and avatar is passed as the "user" extra.
                if(post.isUser != "0"){
                    val activity = (itemView.context as Activity)
                    val intent = Intent(activity, DrzPersonalActivity::class.java).putExtra("user", User(post.userId, post.nickname, post.avatar))
                    itemView.startIntentFromView(activity, intent)
                }
            }
            itemView.tv_name.text = post.nickname
            // Source and title are built by appending pieces, so both are cleared first to drop
            // text left from an earlier post bound to this recycled holder.
            itemView.tv_source.clearText()
            itemView.tv_source.appendText("来自：")
            val title = post.title
            itemView.tv_title.clearText()
            // A post flagged by both isRecommend and indexRecommend gets only the first badge,
            // because when stops at the first matching branch.
            when {
                post.isRecommend == "1" -> itemView.tv_title.appendImage("加精", R.drawable.ic_topic_fine)
                post.indexRecommend == "1" -> itemView.tv_title.appendImage("推荐", R.drawable.ic_topic_recommend)
            }
            itemView.ctv_right.clearText()
            itemView.ctv_left.text = post.commentNum
            itemView.ctv_middle.text = post.praiseNum
            // Both branches set the drawable, so a recycled row never keeps the pressed icon of an
            // earlier post.
            if(post.isPraise == "1"){
                itemView.ctv_middle.setDrawLeft(R.drawable.ic_topic_praise_press)
            } else {
                itemView.ctv_middle.setDrawLeft(R.drawable.ic_topic_praise)
            }
            itemView.tv_content.maxLines=2
            itemView.tv_scan_num.text = post.scanNum
            // The type string picks the source label, the screen that label opens, how the title
            // is wrapped, and the right-hand action's icon and text.
            when(post.type){
                "1" -> {
                    itemView.tv_source.appendColoredText("情感问答", R.color.column_blue)
                    itemView.tv_source.bindNoDoubleClickListener {
                        itemView.openClassFromView(itemView.context as Activity, QuestionListActivity::class.java)
                    }
                    itemView.tv_title.appendText("【$title】")
                    itemView.iv_cover.visibility = View.GONE
                    itemView.ctv_right.setDrawLeft(R.drawable.ic_question_answer)
                    itemView.ctv_right.setColoredText("回答", R.color.main_theme_color)
                }
                "2" -> {
                    itemView.tv_source.appendColoredText("热门文章", R.color.column_blue)
                    itemView.tv_source.bindNoDoubleClickListener {
                        itemView.openClassFromView(itemView.context as Activity, PostListActivity::class.java)
                    }
                    itemView.tv_title.appendText("【$title】")
                    itemView.ctv_right.setDrawLeft(R.drawable.ic_question_answer)
                    itemView.ctv_right.setColoredText("评论", R.color.main_theme_color)
                }
                "3" -> {
                    itemView.tv_source.appendColoredText("话题热帖", R.color.column_blue)
                    itemView.tv_source.bindNoDoubleClickListener {
                        itemView.openClassFromView(itemView.context as Activity, HotTopicActivity::class.java)
                    }
                    // A title such as "abc" is shown as "#abc#", while "#abc" is kept as it is.
                    if(title.startsWith("#")){
                        itemView.tv_title.appendText(title)//已添加过了#号
                    }else{
                        itemView.tv_title.appendText("#$title#")
                    }
                    itemView.ctv_right.setDrawLeft(R.drawable.ic_topic_press)
                    itemView.ctv_right.setColoredText("参与话题", R.color.main_theme_color)
                }
                else -> {
                    // Drops any listener left from an earlier bind of a known type, so the label
                    // of an unknown type opens no screen.
                    itemView.tv_source.setOnClickListener(null)
                    itemView.tv_source.isClickable = false
                }
            }
            // Without text content, the row shows the first image as a cover when there are
            // images. With text content, the row shows the excerpt and adds an image badge after
            // the title instead of a cover.
            if(post.content.isNullOrEmpty()){
                if(post.images.size > 0){
                    itemView.iv_cover.visibility = View.VISIBLE
                    // Makes the cover as tall as imageWidth and gives it a background colour
                    // behind the image Glide loads.
                    DringUtil.setViewHeight(itemView.iv_cover, imageWidth)
                    itemView.iv_cover.setBackgroundColor(nextRandomColor())
                    Glide.with(itemView.context!!).load(post.images[0]).into(itemView.iv_cover)
                } else {
                    itemView.iv_cover.visibility = View.GONE
                }
                itemView.tv_content.visibility = View.GONE
            } else {
                itemView.tv_content.text = post.content
                itemView.tv_content.visibility = View.VISIBLE
                if(post.images.size > 0){
                    // The badge is appended after the title text added in the type branch, so it
                    // appears after the title.
                    itemView.tv_title.appendImage("有图", R.drawable.ic_pic_album_s)
                }
                itemView.iv_cover.visibility = View.GONE
            }
            itemView.ctv_left.bindNoDoubleClickListener {
                topicListener?.onCommentClick(position, post)
            }
            itemView.ctv_collect.text = post.favouriteNum
            itemView.ctv_collect.setDrawLeft(if (post.isCollect == "1") R.drawable.ic_topic_favorite_press else R.drawable.ic_topic_favorite)
            itemView.ctv_collect.bindNoDoubleClickListener {
                topicListener?.onCollectClick(position, post)
            }
            itemView.ctv_middle.bindNoDoubleClickListener {
                topicListener?.onPraiseClick(position, post)
            }
            itemView.ctv_right.bindNoDoubleClickListener {
                topicListener?.onReplyClick(position, post)
            }
            // A tap on the row, outside the child views that have their own listeners, goes to
            // onItemClick.
            itemView.bindNoDoubleClickListener{
                topicListener?.onItemClick(position, post)
            }
        }
    }


    // Each callback receives the position captured at bind time and the bound post. The adapter
    // only calls these methods and keeps no state from their results.
    interface TopicListener {
        fun onCommentClick(position: Int, post : PostInfo)
        fun onPraiseClick(position: Int, post : PostInfo)
        fun onCollectClick(position: Int, post : PostInfo)
        fun onReplyClick(position: Int, post : PostInfo)
        fun onItemClick(position: Int, post : PostInfo)
    }

}

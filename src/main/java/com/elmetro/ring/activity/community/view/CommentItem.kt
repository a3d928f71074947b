/*
 * Shows one Comment as a row: author name, smiley-rendered content, time, and a summary of the
 * first nested comment, which is either the post that was commented on or the comment that was
 * replied to. init inflates the layout and caches the child views; every constructor calls it, so
 * setInfo can use them with !!. The mark, reply and picture views are written in each branch of
 * setInfo, so a reused row shows nothing of its previous comment there. Tapping the row opens
 * TopicItemActivity for the comment's postId.
 */
package com.elmetro.ring.activity.community.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.elmetro.ring.DringApplication
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.startIntentFromView
import com.elmetro.ring.activity.topic.TopicItemActivity
import com.elmetro.ring.model.Comment
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.bindNoDoubleClick

class CommentItem : LinearLayout {
    var item_layout: View? = null
    var iv_pic: ImageView? = null
    var iv_item_pic: ImageView? = null
    var tv_mark: TextView? = null
    var tv_name: TextView? = null
    var tv_reply_nickname: TextView? = null
    var tv_title: TextView? = null
    var tv_reply: TextView? = null
    var tv_time: TextView? = null

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    /**
     * Must run before setInfo; the cached views stay null until it does.
     */
    fun init() {
        val view = LayoutInflater.from(context).inflate(R.layout.comment_item, this)
        item_layout = view.findViewById(R.id.item_layout) as View
        iv_pic = view.findViewById(R.id.iv_pic) as ImageView
        iv_item_pic = view.findViewById(R.id.iv_item_pic) as ImageView
        tv_mark = view.findViewById(R.id.tv_mark) as TextView
        tv_name = view.findViewById(R.id.tv_name) as TextView
        tv_reply_nickname = view.findViewById(R.id.tv_reply_nickname) as TextView
        tv_title = view.findViewById(R.id.tv_title) as TextView
        tv_reply = view.findViewById(R.id.tv_reply) as TextView
        tv_time = view.findViewById(R.id.tv_time) as TextView
    }

    fun setInfo(comment: Comment) {
        tv_name!!.text = comment.nickname
        // The text is set only for non-empty content; otherwise tv_title is cleared.
        if (!TextUtils.isEmpty(comment.content)) {
            DringUtil.setSmiledText(context, comment.content, tv_title!!)
        } else {
            tv_title!!.text = ""
        }
        tv_time!!.text = comment.time

        // Only the first nested entry is used. With an empty list, the mark and reply views are
        // cleared and the picture is hidden.
        if (comment.comments.size > 0) {
            val firstComment = comment.comments[0]
            if (!TextUtils.isEmpty(firstComment.nickname)) {
                // Both prefixes are four characters including the trailing space, so the span from
                // 4 to 4 + nickname length colors exactly the nickname; for the nickname "abc"
                // that is characters 4 to 7.
                val str = if (firstComment.is_post.equals("1")) "评论了 " + firstComment.nickname + " 的文章" else "回复了 " + firstComment.nickname + " 的评论"
                val style = SpannableString(str)
                style.setSpan(
                    ForegroundColorSpan(Color.parseColor("#9b885e")),
                    4,
                    (4 + firstComment.nickname.length),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tv_mark!!.text = style
            } else {
                tv_mark!!.text = ""
            }

            // is_post "1" shows the post title and its picture and caps the reply at two lines;
            // otherwise it shows the nickname after "@" with an unlimited reply. maxLines is set
            // in both branches because a reused row would keep the last value.
            if (firstComment.is_post.equals("1")) {
                tv_reply_nickname!!.text = firstComment.title
                if (TextUtils.isEmpty(firstComment.postPic)) {
                    iv_item_pic!!.visibility = View.GONE
                } else {
                    iv_item_pic!!.visibility = View.VISIBLE
                    // Loaded with the application context, so the request is not tied to the
                    // hosting Activity's lifecycle.
                    Glide.with(DringApplication.context.appContext).load(firstComment.postPic).into(iv_item_pic!!)
                }
                tv_reply!!.maxLines = 2

            } else {
                tv_reply_nickname!!.text = "@" + firstComment.nickname
                iv_item_pic!!.visibility = View.GONE
                tv_reply!!.maxLines = Int.MAX_VALUE
            }

            if (!TextUtils.isEmpty(firstComment.content)) {
                DringUtil.setSmiledText(context, firstComment.content, tv_reply!!)
            } else {
                tv_reply!!.text = ""
            }
        } else {
            tv_mark!!.text = ""
            tv_reply_nickname!!.text = ""
            tv_reply!!.text = ""
            iv_item_pic!!.visibility = View.GONE
        }


        // The extras "id" and "flag" carry the comment's postId and 0 to TopicItemActivity;
        // context must be an Activity or the cast throws.
        item_layout!!.bindNoDoubleClick {
            startIntentFromView(
                context as Activity,
                Intent(context, TopicItemActivity::class.java)
                    .putExtra("id", comment.postId).putExtra("flag", 0)
            )
        }
    }

}

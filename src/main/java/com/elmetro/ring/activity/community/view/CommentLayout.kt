/*
 * Shows one comment row. The constructors inflate the layout and bind the child views into
 * nullable fields, which setContentInfo relies on. setContentInfo fills in the name and time, then
 * reads only the first nested comment. From it, it builds a coloured line saying "commented on X's
 * article" or "replied to X's comment". It also switches between a post-preview mode (title,
 * optional picture, reply cut to two lines) and a plain reply mode.
 */
package com.elmetro.ring.activity.community.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.text.SpannableString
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
import com.elmetro.ring.model.Comment
import com.elmetro.ring.util.bindNoDoubleClick

class CommentLayout : LinearLayout {
    constructor(context: Context) : super(context) {
        this.inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        this.inflateLayout()
    }

    var iv_pic: ImageView? = null
    var tv_name: TextView? = null
    var tv_mark: TextView? = null
    var tv_reply: TextView? = null
    var tv_time: TextView? = null
    var item_layout: View? = null
    var iv_item_pic: ImageView? = null
    var tv_title: TextView? = null
    var tv_reply_nickname: TextView? = null

    /**
     * Inflates comment_item with this view as parent, so every findViewById below searches this
     * row's own children.
     */
    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.comment_item, this)
        iv_pic = findViewById(R.id.iv_pic)
        tv_name = findViewById(R.id.tv_name)
        tv_mark = findViewById(R.id.tv_mark)
        tv_reply = findViewById(R.id.tv_reply)
        tv_time = findViewById(R.id.tv_time)
        item_layout = findViewById(R.id.item_layout)
        iv_item_pic = findViewById(R.id.iv_item_pic)
        tv_title = findViewById(R.id.tv_title)
        tv_reply_nickname = findViewById(R.id.tv_reply_nickname)
    }

    @SuppressLint("SetTextI18n")
    fun setContentInfo(comment: Comment) {
        tv_name!!.text = comment.nickname
        tv_time!!.text = comment.time
        // With no nested comments only the name and time change, and the mark, title, picture and
        // line limit keep whatever an earlier call set.
        if (comment.comments.size > 0) {
            val commentY = comment.comments[0]
            if (!TextUtils.isEmpty(commentY.nickname)) {
                var mark: String
                // Only is_post "1" means a comment on an article; any other value means a reply to
                // a comment. Both prefixes are three characters plus a space.
                if (commentY.is_post == "1") {
                    mark = "评论了 ${commentY.nickname} 的文章"
                } else {
                    mark = "回复了 ${commentY.nickname} 的评论"
                }
                // For nickname "Ann" the text is "评论了 Ann 的文章", and the span covers indices 4 to
                // 7, exactly the nickname.
                val spannableStringBuilder = SpannableString(mark)
                // highlight the nickname that follows the 4-character prefix
                spannableStringBuilder.setSpan(
                        ForegroundColorSpan(Color.parseColor("#9b885e")),
                        4,
                        4 + commentY.nickname.length,
                        SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                tv_mark!!.text = spannableStringBuilder
            } else {
                tv_mark!!.text = ""
            }
            // Post mode shows the title and shows a picture only when postPic is non-empty. Reply
            // mode hides both and lets the reply run to any length.
            if (commentY.is_post == "1") {
                tv_reply_nickname!!.visibility = View.VISIBLE
                tv_reply_nickname!!.text = commentY.title
                if (TextUtils.isEmpty(commentY.postPic)) {
                    iv_item_pic!!.visibility = View.GONE
                } else {
                    iv_item_pic!!.visibility = View.VISIBLE
                    Glide.with(DringApplication.context.appContext)
                            .load(commentY.postPic)
                            .into(iv_item_pic!!)
                }
                tv_reply!!.maxLines = 2
            } else {
                tv_reply_nickname!!.visibility = View.GONE
                iv_item_pic!!.visibility = View.GONE
                tv_reply!!.maxLines = Int.MAX_VALUE
            }
        }

        item_layout!!.bindNoDoubleClick {

        }
    }
}

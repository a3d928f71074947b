/*
 * Binds a list of Comment records into rows of item_question_com, and sourceType picks how each
 * row's text is shown. With "1", the row shows HTML-stripped text that can be expanded to full
 * HTML with images; with "2", it shows smiley and at-mention text with a collapsible nested reply
 * list. The host sets the public fields and commentListener before binding, and row taps are
 * forwarded to that listener. Each bind sets every listener again because rows are recycled, and
 * later steps in bind can override visibility set by earlier ones.
 */
package com.elmetro.ring.activity.topic.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.model.Comment
import com.elmetro.ring.model.User
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import kotlinx.android.synthetic.main.item_question_com.view.*
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter

/**
 * The list is read by position in bind and getComment, so positions passed to the listener index
 * this same list.
 */
class QuestionComAdapter(context: Context, listData: List<Comment>)
    : BaseAdapter<Comment>(context, listData) {

    /**
     * Receives every row action; when it is null, taps that would call it do nothing.
     */
    var commentListener: OnCommentListener? = null
    /**
     * Compared only with comment.userId to decide whether tv_level is shown.
     */
    var userId = ""
    /**
     * When this equals the id returned by UserUtil.getUserId(), every row gets the delete button,
     * and in mode "1" may get the adopt button.
     */
    var viewMode = ""
    /**
     * "1" and "2" are the only values with their own content handling; any other value leaves
     * tv_content and the expand controls as the recycled row had them.
     */
    var sourceType = ""
    /**
     * Line limit for collapsed text in mode "1"; for example, with 3, text that wraps to 5 lines
     * is clamped and the expand arrow is shown.
     */
    var maxLines = 3
    /**
     * Only "0" lets the adopt button appear, and then only for rows that are not closed.
     */
    var adoptStatus = ""

    interface OnCommentListener {
        fun onAdopt(position: Int, comment: Comment)
        fun onDeleteByManager(position: Int, comment: Comment)
        fun onDelete(position: Int, comment: Comment)
        fun onReply(position: Int, comment: Comment)
        fun onCommentPost(position: Int, comment: Comment)
        fun onPraise(position: Int, comment: Comment)
    }

    /**
     * Every row uses the same layout, so viewType is ignored.
     */
    override fun createItemViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_question_com, parent, false)

        return ContentViewHolder(v!!)
    }

    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        /**
         * Steps run in a fixed order: header, praise, content, ownership buttons, best marker,
         * then manager label. The best-marker step hides tv_adopt after the ownership step may
         * have shown it.
         */
        fun bind(position: Int) {
            val comment = list[position]
            val context = itemView.context

            // header & username & time
            UserUtil.loadAvatar(context, comment.avatar, itemView.iv_head)
            itemView.tv_name.text = comment.nickname
            itemView.tv_time.text = comment.time
            itemView.tv_praise.text = comment.praiseNum
            itemView.tv_comment_post.text = comment.replyNum

            // praise button
            if (comment.isPraise == "1") {
                // The pressed icon is shown only for exactly "1"; any other value gets the normal
                // icon.
                DringUtil.setLeftDrawable(R.drawable.ic_comm_praise_press, itemView.tv_praise)
            } else {
                DringUtil.setLeftDrawable(R.drawable.ic_comm_praise, itemView.tv_praise)
            }
            itemView.tv_praise.bindNoDoubleClickListener {
                // Only "0" forwards the praise; "1" or any other value shows a toast instead, so
                // the host decides how the count and flag change.
                if (comment.isPraise == "0") {
                    commentListener?.onPraise(position, comment)
                } else {
                    AppUtil.showToastObject("请勿重复点赞")
                }
            }

            // comment content text
            if (comment.closeStatus == "1") {
                itemView.layout1.visibility = View.GONE
                itemView.tv_more.visibility = View.GONE
                itemView.more_recycler_view.visibility = View.GONE
                // Writes the placeholder into the model item itself, so the text survives later
                // binds and getComment returns it.
                list[position].content = "此消息已被屏蔽"
                itemView.tv_content.text = "此消息已被屏蔽"
                // Clears the row and avatar taps that an earlier bind of this recycled row may
                // have set.
                itemView.setOnClickListener(null)
                itemView.iv_head.setOnClickListener(null)
                itemView.iv_answer_down.visibility = View.GONE
                itemView.tv_adopt.visibility = View.GONE
            } else {
                itemView.bindNoDoubleClickListener {
                    commentListener?.onReply(position, comment)
                }
                itemView.layout1.visibility = View.VISIBLE
                if (sourceType == "1") {
                    // 展开收起
                    itemView.tv_content.clearText()
                    // Stripped text decides whether there is visible text; content that is only
                    // images strips to blank and takes the else branch.
                    val stripHtml = DringUtil.stripHtml(comment.content)

                    if (stripHtml.trim().isNotEmpty()) {
                        itemView.tv_content.append(stripHtml)
                        // lineCount is only valid after layout, so the check is posted. For
                        // example, 2 lines plus an <img> in the content still shows the arrow so
                        // the images can be revealed.
                        itemView.tv_content.post {
                            if (itemView.tv_content.lineCount > maxLines) {
                                itemView.iv_answer_down.visibility = View.VISIBLE
                                itemView.tv_content.maxLines = maxLines
                            } else {
                                if (AppUtil.extractImgSrcs(comment.content).isNotEmpty()) {
                                    itemView.iv_answer_down.visibility = View.VISIBLE
                                } else {
                                    itemView.iv_answer_down.visibility = View.GONE
                                }
                            }
                        }
                    } else {
                        // 清空内容
                        itemView.tv_content.clearText()
                        // Shows a placeholder picture in place of the empty text.
                        itemView.tv_content.setDrawLeft(R.drawable.ic_question_pic_default)
                        if (AppUtil.extractImgSrcs(comment.content).isNotEmpty()) {
                            itemView.iv_answer_down.visibility = View.VISIBLE
                        } else {
                            itemView.iv_answer_down.visibility = View.GONE
                        }
                    }

                    // Collapse restores the stripped text clamped to maxLines and swaps the
                    // buttons back. It shows the picture placeholder again when there is no text,
                    // mirroring the initial bind.
                    itemView.tv_answer_collect.bindNoDoubleClickListener {
                        itemView.tv_content.clearText()
                        val stripHtml1 = DringUtil.stripHtml(comment.content)
                        itemView.tv_content.append(stripHtml1)
                        itemView.tv_answer_collect.visibility = View.GONE
                        itemView.iv_answer_down.visibility = View.VISIBLE
                        itemView.tv_content.maxLines = maxLines

                        if(stripHtml1.trim().isEmpty()) {
                            // 清空内容
                            itemView.tv_content.clearText()
                            itemView.tv_content.setDrawLeft(R.drawable.ic_question_pic_default)
                        }
                    }

                    itemView.iv_answer_down.bindNoDoubleClickListener {
                        itemView.tv_answer_collect.visibility = View.VISIBLE
                        itemView.iv_answer_down.visibility = View.GONE
                        // Line breaks become <br /> so they survive HTML parsing; "a\r\nb" becomes
                        // "a<br /><br />b". Images are loaded by HtmlHttpImageGetter into
                        // tv_content.
                        val spanned = Html.fromHtml(
                                comment.content.replace("\n", "<br />").replace("\r", "<br />"),
                                HtmlHttpImageGetter(itemView.tv_content, "", true),
                                null
                        )
                        itemView.tv_content.clearText()
                        itemView.tv_content.append(spanned)
                        // Lifts the clamp and removes the placeholder drawable so the full
                        // expanded content shows.
                        itemView.tv_content.maxLines = Integer.MAX_VALUE
                        itemView.tv_content.setCompoundDrawables(null, null, null, null)
                    }


                } else if (sourceType == "2") {
                    // Rows with mentions use the at-who renderer; all others use plain smiley
                    // text.
                    if (comment.atWhoList.size > 0) {
                        DringUtil.setSmiledTextWithAtWho(context, comment.content,
                                itemView.tv_content, comment.atWhoList)
                    } else {
                        DringUtil.setSmiledText(context, comment.content, itemView.tv_content)
                    }

                    itemView.tv_comment_post.bindNoDoubleClickListener {
                        commentListener?.onCommentPost(position, comment)
                    }
                    // 是否展开副评论
                    itemView.iv_answer_down.visibility = View.GONE
                    itemView.tv_more.bindNoDoubleClickListener {
                        // The expand state is stored on the Comment, so the replies-visibility
                        // block below restores it when the row is bound again. Values other than
                        // "0" and "1" make the tap do nothing.
                        if (comment.commentsExpandStatus == "0") {
                            comment.commentsExpandStatus = "1"
                            itemView.tv_more.text = "收起回复"
                            DringUtil.setRightDrawable(R.drawable.ic_comm_collect, itemView.tv_more)
                            itemView.more_recycler_view.visibility = View.VISIBLE
                        } else if (comment.commentsExpandStatus == "1") {
                            itemView.more_recycler_view.visibility = View.GONE
                            comment.commentsExpandStatus = "0"
                            itemView.tv_more.text = "更多${comment.replyComments.size}条回复"
                            DringUtil.setRightDrawable(R.drawable.ic_comm_expand, itemView.tv_more)
                        }
                    }
                }


                // Runs in both modes; a new ComReplyAdapter and layout manager are attached on
                // every bind, so nested rows always reflect the current replyComments.
                if (comment.replyComments.isNotEmpty()) {
                    // 回复数量显示以及回复RecycleView的显示与消失
                    itemView.tv_more.visibility = View.VISIBLE
                    if (comment.commentsExpandStatus == "0") {
                        itemView.tv_more.text = "更多${comment.replyComments.size}条回复"
                        DringUtil.setRightDrawable(R.drawable.ic_comm_expand, itemView.tv_more)
                        itemView.more_recycler_view.visibility = View.GONE
                    } else {
                        itemView.tv_more.text = "收起回复"
                        DringUtil.setRightDrawable(R.drawable.ic_comm_collect, itemView.tv_more)
                        itemView.more_recycler_view.visibility = View.VISIBLE
                    }
                    // 回复数据展示
                    val repComments = comment.replyComments
                    val replyAdapter = ComReplyAdapter(context, repComments)
                    replyAdapter.recyclerView = itemView.more_recycler_view
                    itemView.more_recycler_view.layoutManager =
                            AppUtil.createVerticalLayoutManager(context)
                    itemView.more_recycler_view.adapter = replyAdapter
                } else {
                    // 无回复时隐藏回复数量与回复列表
                    itemView.tv_more.visibility = View.GONE
                    itemView.more_recycler_view.visibility = View.GONE
                }

                itemView.iv_head.bindNoDoubleClickListener {
                    // Only comments with isUser "1" open the personal page.
                    if (comment.isUser == "1") {
                        val user = User(comment.userId, comment.nickname, comment.avatar)
                        // This needs activity to be non-null when tapped, or the !! throws.
                        DringUtil.startPersonalActivity(activity!!, user, itemView.iv_head)
                    }
                }
            }

            // The ownership buttons are set for all rows, closed ones included; only the adopt
            // button also checks closeStatus.
            if (UserUtil.getUserId() == viewMode) {
                // 删除
                itemView.tv_del.visibility = View.VISIBLE

                if (sourceType == "1") {
                    // 是主题本人
                    if (adoptStatus == "0" && comment.closeStatus != "1") {
                        // 评论未屏蔽且未采纳
                        itemView.tv_adopt.visibility = View.VISIBLE

                        itemView.tv_adopt.bindNoDoubleClickListener { commentListener?.onAdopt(position, comment) }
                    } else {
                        itemView.tv_adopt.visibility = View.GONE
                    }
                } else {
                    itemView.tv_adopt.visibility = View.GONE
                }

                itemView.tv_del.bindNoDoubleClickListener {
                    // 当前用户是主题主人
                    if (sourceType == "1") {
                        // 主题动态
                        if (comment.isBest == "0") {
                            // In mode "1" only non-best answers are deleted, and a best one gets a
                            // toast; an isBest other than "0" or "1" does nothing.
                            commentListener?.onDelete(position, comment)
                        } else if (comment.isBest == "1") {
                            AppUtil.showToastObject("满意答案不能删除哦~")
                        }
                    } else if (sourceType == "2") {
                        // 课堂
                        commentListener?.onDelete(position, comment)
                    }
                }

            } else if (comment.userId == UserUtil.getUserId()) {
                // 是自己的评论
                if (sourceType == "1") {
                    // 主题动态
                    itemView.tv_del.visibility = View.VISIBLE
                    itemView.tv_del.bindNoDoubleClickListener {
                        if (sourceType == "1") {
                            if (comment.isBest == "0") {
                                // Own answers in mode "1" go through onDeleteByManager rather than
                                // onDelete, with the same best-answer rule as above.
                                commentListener?.onDeleteByManager(position, comment)
                            } else if (comment.isBest == "1") {
                                AppUtil.showToastObject("满意答案不能删除哦~")
                            }
                        } else if (sourceType == "2") {
                            commentListener?.onDelete(position, comment)
                        }
                    }
                } else if (sourceType == "2") {
                    // 课堂
                    itemView.tv_del.visibility = View.GONE
                }
                // Authors of a comment never see the adopt button.
                itemView.tv_adopt.visibility = View.GONE
            } else {
                itemView.tv_del.visibility = View.GONE
                itemView.tv_adopt.visibility = View.GONE
            }

            // 评论标记以及采纳显示
            if (comment.isBest == "1") {
                itemView.iv_best.visibility = View.VISIBLE
                // A best answer never shows adopt, even when the ownership step above turned it
                // on.
                itemView.tv_adopt.visibility = View.GONE
            } else {
                itemView.iv_best.visibility = View.GONE
            }

            // 标记身份显示
            if (comment.isMgr == "1" && userId == comment.userId) {
                itemView.tv_level.visibility = View.VISIBLE
            } else {
                itemView.tv_level.visibility = View.GONE
            }
        }
    }

    /**
     * 获取指定position comment
     * @param position 位置
     */
    fun getComment(position: Int) = list[position]
}

/*
 * Binds MgrQuestion items to rows that show a question, an optional answer, a title with an
 * optional reward, an avatar and a footer whose layout depends on type. Each bind first shows both
 * texts as plain text with the HTML stripped. It then posts a check that runs after layout: a text
 * that wraps past maxLines is clipped and gets its expand arrow, and the arrow also appears when
 * the HTML holds images. The arrow re-renders the full HTML with images and swaps itself for a
 * collapse control, which restores the stripped, clipped text. Clicks go to the optional
 * MgrAdapterListener with the item and its position.
 */
package com.elmetro.ring.activity.lovemgr.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.base.adapter.BaseAdapter
import com.elmetro.ring.activity.topic.view.DrawableCenterTextView
import com.elmetro.ring.model.MgrQuestion
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.OptTextView
import kotlinx.android.synthetic.main.item_lovemgr_content_list.view.*
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter

class LoveMgrConListAdapter(context: Context, listData: List<MgrQuestion>) :
        BaseAdapter<MgrQuestion>(context, listData) {
    /**
     * Only 1, 2 and 3/4/5 have branches in bind; any other value, including the default 0, leaves
     * the footer views as inflated or as the last bind left them.
     */
    var type = 0 // 0 通用 1 提问 2 回答

    /**
     * Line limit for collapsed question and answer texts, read when the posted checks run and when
     * a text is collapsed.
     */
    var maxLines = 3
    var keyword = ""

    /**
     * When null, every click is ignored through the safe calls.
     */
    var listener: MgrAdapterListener? = null

    override fun createItemViewHolder(parent: ViewGroup, viewType: Int)
            : RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return ContentViewHolder(LayoutInflater.from(parent.context).inflate(
                R.layout.item_lovemgr_content_list, parent, false))
    }

    /**
     * The cast relies on createItemViewHolder returning only ContentViewHolder.
     */
    override fun bindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as ContentViewHolder).bind(position)
    }

    inner class ContentViewHolder(view: View)
        : RecyclerView.ViewHolder(view) {
        fun bind(position: Int) {

            val item = list[position]

            // Handlers are rebound on every bind, so on a recycled row the lambdas capture this
            // item and position instead of the previous ones.
            itemView.question_layout.bindNoDoubleClickListener {
                listener?.onItemClick(item, position)
            }

            // 全文按键
            itemView.iv_question_down.bindNoDoubleClickListener {
                itemView.tv_question_collect.visibility = View.VISIBLE
                itemView.iv_question_down.visibility = View.GONE

                // Images referenced in the HTML are resolved into tv_question by
                // HtmlHttpImageGetter.
                val imageGetter = HtmlHttpImageGetter(itemView.tv_question, "", true)
                // Raw line breaks become <br /> so they survive Html.fromHtml, e.g. "a\r\nb"
                // becomes "a<br /><br />b", two breaks.
                val spanned = Html.fromHtml(item.content.replace("\n", "<br />")
                        .replace("\r", "<br />"), imageGetter, null)

                // Clearing first and re-adding the icon keeps the expanded text starting with the
                // same icon as the collapsed one.
                itemView.tv_question.clearText()
                itemView.tv_question.appendAlignedImageSquare("icon", R.drawable.ic_question_logo,
                        AppUtil.spToPx(13f))
                itemView.tv_question.append(" ")
                itemView.tv_question.append(spanned)
                // Lifts the clipping so the whole HTML body shows.
                itemView.tv_question.maxLines = Int.MAX_VALUE
            }

            // 全文按键
            itemView.iv_answer_down.bindNoDoubleClickListener {
                itemView.tv_answer_collect.visibility = View.VISIBLE
                itemView.iv_answer_down.visibility = View.GONE

                // Same expansion as the question, applied to the answer HTML.
                val imageGetter = HtmlHttpImageGetter(itemView.tv_answer, "", true)
                val spanned = Html.fromHtml(item.answer.replace("\n", "<br />")
                        .replace("\r", "<br />"), imageGetter, null)

                itemView.tv_answer.clearText()
                itemView.tv_answer.appendAlignedImageSquare("icon", R.drawable.ic_answer_logo,
                        AppUtil.spToPx(13f))
                itemView.tv_answer.append(" ")
                itemView.tv_answer.append(spanned)
                itemView.tv_answer.maxLines = Int.MAX_VALUE
            }

            //收起 问题
            itemView.tv_question_collect.bindNoDoubleClickListener {
                itemView.tv_question.clearText()
                itemView.tv_question.appendAlignedImageSquare("icon", R.drawable.ic_question_logo,
                        AppUtil.spToPx(13f))
                // Collapsed form goes back to stripped plain text, so inline images disappear
                // again.
                itemView.tv_question.append(" ${DringUtil.stripHtml(item.content)}")
                // Reapplies the limit; the arrow is shown again even if the text now fits.
                itemView.tv_question.maxLines = maxLines

                itemView.tv_question_collect.visibility = View.GONE
                itemView.iv_question_down.visibility = View.VISIBLE
            }

            //收起 回答
            itemView.tv_answer_collect.bindNoDoubleClickListener {
                itemView.tv_answer.clearText()
                itemView.tv_answer.appendAlignedImageSquare("icon", R.drawable.ic_answer_logo,
                        AppUtil.spToPx(13f))
                itemView.tv_answer.append(" ${DringUtil.stripHtml(item.answer)}")
                itemView.tv_answer.maxLines = maxLines

                itemView.tv_answer_collect.visibility = View.GONE
                itemView.iv_answer_down.visibility = View.VISIBLE
            }

            itemView.tv_more.bindNoDoubleClickListener {
                listener?.onMoreClick(item, position)
            }

            itemView.tv_praise.bindNoDoubleClickListener {
                listener?.onPraiseClick(item, position)
            }

            // A recycled row may have been left expanded, so both collapse controls are hidden
            // here; the expand arrows are decided by the posted checks below.
            itemView.tv_question_collect.visibility = View.GONE
            itemView.tv_answer_collect.visibility = View.GONE
            itemView.tv_question.clearText()
            itemView.tv_question.appendAlignedImageSquare("icon", R.drawable.ic_question_logo,
                    AppUtil.spToPx(13f))
            // The leading space separates the text from the icon.
            itemView.tv_question.append(" ${DringUtil.stripHtml(item.content)}")

            // Deferred with post so lineCount reflects the wrapped layout. With maxLines 3, a
            // question wrapping to 5 lines is clipped to 3 and gets the arrow; one of 2 lines
            // containing an <img> gets the arrow without clipping so the image can be expanded.
            itemView.tv_question.post {
                if (itemView.tv_question.lineCount > maxLines) {
                    itemView.iv_question_down.visibility = View.VISIBLE
                    itemView.tv_question.maxLines = maxLines
                } else {
                    // 有些question， 是只有图片， 没有文字
                    if (AppUtil.extractImgSrcs(item.content).size > 0) {
                        itemView.iv_question_down.visibility = View.VISIBLE
                    } else {
                        itemView.iv_question_down.visibility = View.GONE // 如果 不显示就GONE掉吧
                    }
                }
            }

            itemView.tv_answer.clearText()
            itemView.tv_answer.appendAlignedImageSquare("icon", R.drawable.ic_answer_logo,
                    AppUtil.spToPx(13f))
            itemView.tv_answer.append(" ${DringUtil.stripHtml(item.answer)}")

            // Same post-layout check for the answer text.
            itemView.tv_answer.post {
                if (itemView.tv_answer.lineCount > maxLines) {
                    itemView.iv_answer_down.visibility = View.VISIBLE
                    itemView.tv_answer.maxLines = maxLines
                } else {
                    if (AppUtil.extractImgSrcs(item.answer).size > 0) {
                        itemView.iv_answer_down.visibility = View.VISIBLE
                    } else {
                        itemView.iv_answer_down.visibility = View.GONE
                    }
                }
            }


            itemView.tv_time.text = item.questTime

            itemView.tv_title.clearText()
            val rewardStr = item.rewardValue
            // Null, empty or "0" adds no reward. With "50" the title reads reward icon, "50 " in
            // the highlight colour, then the title.
            if (rewardStr.isNullOrEmpty() || rewardStr == "0") {
                // 没有奖赏
            } else {
                // The image's tag and the size of the icon at 18sp follow the same call pattern as
                // the question/answer icons.
                itemView.tv_title.appendAlignedImageSquare("奖赏", R.drawable.ic_comm_reward,
                        AppUtil.spToPx(18f))
                itemView.tv_title.appendColoredText("$rewardStr ", R.color.tabbar_text_press_color)
            }
            itemView.tv_title.appendText(item.title)

            val context = itemView.context
            val ivAvatar = itemView.iv_avatar
            UserUtil.loadAvatar(context, item.avatar, ivAvatar)

            // Chooses which footer parts are visible for the current list type.
            when (type) {
                1 // 提问
                -> {
                    // For type 1 this is overridden by the answer check at the end of bind.
                    itemView.answer_layout.visibility = View.GONE
                    itemView.bottom_layout.visibility = View.VISIBLE
                    itemView.tv_praise.visibility = View.GONE
                    itemView.tv_answer_status.visibility = View.GONE
                    itemView.tv_post.visibility = View.VISIBLE

                    itemView.line.visibility = View.GONE

                    // Only type 1 shows tv_post, so this is the only place its handler is set.
                    itemView.tv_post.bindNoDoubleClickListener {
                        listener?.onPostClick(item, position)
                    }
                }
                2 // 回答
                -> {
                    itemView.bottom_layout.visibility = View.VISIBLE
                    itemView.name_layout.visibility = View.GONE
                    itemView.tv_praise.visibility = View.VISIBLE
                    itemView.tv_answer_status.visibility = View.VISIBLE
                    itemView.tv_post.visibility = View.GONE

                    itemView.tv_praise.text = item.praiseNum
                    // Only the string "1" counts as praised; any other value, including null,
                    // shows the plain icon.
                    if (item.isPraise == "1") {
                        itemView.tv_praise.setDrawLeft(R.drawable.ic_comm_praise_press)
                    } else {
                        itemView.tv_praise.setDrawLeft(R.drawable.ic_comm_praise)
                    }

                    // "1" marks an adopted answer: the label is coloured and the click listener is
                    // cleared, since a recycled view may still carry the edit handler from a
                    // non-adopted item.
                    if (item.isBest == "1") {
                        itemView.tv_answer_status.clearText()
                        itemView.tv_answer_status.appendColoredText("被采纳",
                                R.color.main_theme_color)
                        itemView.tv_answer_status.setDrawLeft(R.drawable.ic_mgr_adopt)
                        itemView.tv_answer_status.setOnClickListener(null)
                    } else {
                        itemView.tv_answer_status.clearText()
                        // Non-adopted answers show an edit action that reports through
                        // onEditClick.
                        itemView.tv_answer_status.appendText("修改答案")
                        itemView.tv_answer_status.setDrawLeft(R.drawable.ic_write_grey)

                        itemView.tv_answer_status.bindNoDoubleClickListener {
                            listener?.onEditClick(item, position)
                        }
                    }

                    itemView.tv_time2.text = item.answerTime
                }
                // These types hide the bottom bar and show name_layout with the nickname, answer
                // time and a separate praise counter wired to onPraiseClick.
                3, 4, 5 // 私聊 个人中心
                -> {
                    // 都是同一种样式
                    itemView.bottom_layout.visibility = View.GONE
                    itemView.name_layout.visibility = View.VISIBLE

                    itemView.tv_time2.text = item.answerTime
                    if (item.isPraise == "1") {
                        itemView.tv_show_praise.setDrawLeft(R.drawable.ic_comm_praise_press)
                    } else {
                        itemView.tv_show_praise.setDrawLeft(R.drawable.ic_comm_praise)
                    }
                    itemView.tv_show_praise.text = item.praiseNum
                    itemView.tv_mgrname.text = item.nickname

                    itemView.tv_show_praise.bindNoDoubleClickListener {
                        listener?.onPraiseClick(item, position)
                    }
                }
                else // 可能通用跳进来的
                -> {
                }
            }

            // Because it runs after the when, this alone decides answer_layout and line2
            // visibility for every type, including 1.
            if (item.answer.isNullOrEmpty()) {
                itemView.answer_layout.visibility = View.GONE
                itemView.line2.visibility = View.GONE
            } else {
                itemView.answer_layout.visibility = View.VISIBLE
                itemView.line2.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Each callback gets the item and the position captured when the row was last bound.
     */
    interface MgrAdapterListener {
        fun onItemClick(item: MgrQuestion, position: Int)
        fun onMoreClick(item: MgrQuestion, position: Int)
        fun onPraiseClick(item: MgrQuestion, position: Int)
        fun onPostClick(item: MgrQuestion, position: Int)
        fun onEditClick(item: MgrQuestion, position: Int)
    }

}

/*
 * A RelativeLayout that shows one question card, with a topic avatar, a badge-prefixed title, an
 * optional intro, counters and up to three thumbnails. setInfo binds a Question into questionInfo,
 * fills every view from it and rebuilds the image grid. The praise and collect requests change
 * that same model on success and redraw only if the view still shows it. Each request kind has a
 * flag that lets one call run at a time, and the flag is reset on both success and error.
 */
package com.elmetro.ring.activity.question.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.api.QuestionApi
import com.elmetro.ring.model.Question
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Constants
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener

import kotlinx.android.synthetic.main.question_item.view.*

import java.util.Random

class QuestionItem : RelativeLayout {

    /**
     * The model currently bound. Callbacks compare against it by identity to tell whether the view
     * was rebound while a request was running.
     */
    var questionInfo: Question = Question()
        private set

    // true while no praise / collect request is in flight
    private var praiseBusy: Boolean = true
    private var collectBusy: Boolean = true

    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    fun initView() {
        // Inflating with this as root attaches the layout's children directly, so the synthetic
        // view ids below resolve against this view.
        LayoutInflater.from(context).inflate(R.layout.question_item, this)
    }

    /**
     * Can be called again on a reused view. Each part is reset: the text is cleared, visibility is
     * set both ways, the image views are removed and the listeners are replaced.
     */
    fun setInfo(model: Question) {
        this.questionInfo = model
        UserUtil.loadAvatar(context, questionInfo.topicPic, iv_avatar)
        tv_topic.text = "来自话题：${model.topicName}"

        // The title is built from several pieces, so it starts from empty to keep a previous
        // binding's badges out of it.
        tv_title.text = ""
        // At most one badge is shown, checked in order: isMgr, then isRecommend, then
        // indexRecommend.
        if (model.isMgr == "1") {
            tv_title.appendImage("专栏", R.drawable.ic_mgr_logo).append(" ")
        } else if (model.isRecommend == "1") {
            tv_title.appendImage("加精", R.drawable.ic_topic_fine).append(" ")
        } else if (model.indexRecommend == "1") { // 推荐
            tv_title.appendImage("推荐", R.drawable.ic_topic_recommend).append(" ")
        }

        // A reward badge and amount appear only for a non-empty value other than "0". For example,
        // "50" adds the badge followed by "50 ".
        if (!model.rewardValue.isNullOrEmpty() && model.rewardValue != "0") {
            tv_title.appendImage("奖赏", R.drawable.ic_comm_reward).appendColoredText("${model.rewardValue} ", R.color.tabbar_text_press_color)
        }

        tv_title.appendColoredText(model.title, R.color.content_color)

        if (model.content.isNullOrEmpty()) {
            tv_intro.visibility = View.GONE
        } else {
            tv_intro.visibility = View.VISIBLE
            tv_intro.text = model.content
        }

        refreshScanNum()
        refreshCommentNum()
        refreshPraise()
        // Sends the opposite of the current state: "1" becomes "0" and anything else becomes "1".
        // This only happens after the login check passes, and the cast needs the view to be hosted
        // in an Activity.
        tv_praise_num.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity)) {
                if (questionInfo.isPraise == "1") {
                    sendPraise("0")
                } else {
                    sendPraise("1")
                }
            }
        }

        refreshFavorite()
        tv_comment_num.bindNoDoubleClickListener {
        }

        showImages(model.images)
        // With more than three images, only three are drawn and the tag shows the total count, so
        // 5 images gives the label "5".
        if (model.images.size > 3) {
            tv_more_image_tag.visibility = View.VISIBLE
            tv_more_image_tag.text = model.images.size.toString()
        } else {
            tv_more_image_tag.visibility = View.GONE
        }
    }

    private fun showImages(list: MutableList<String>) {
        // Capped at three; any images beyond that are never loaded.
        val imageCount = if (list.size > 3) 3 else list.size
        // Cleared first so a rebind does not leave the previous question's thumbnails.
        pic_layout.removeAllViews()
        val margin = AppUtil.dpToPx(6f)
        val sWidth = AppUtil.getScreenWidth(context as Activity)
        if (imageCount == 0) {
            pic_layout.visibility = View.GONE
        } else {
            pic_layout.visibility = View.VISIBLE
        }
        // Worked sizes assume sWidth 1080 and a margin of 18. One image fills the width at a
        // height of 531. Two images are 531 by 531 each, and 531 + 18 + 531 = 1080.
        when (imageCount) {
            1 -> {
                val horHeight = ((sWidth - margin) / 2)
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                val params = LinearLayout.LayoutParams(sWidth, horHeight)
                imageView.layoutParams = params
                imageView.tag = "post_item_image_view0"

                // A random light color shows behind the image while Glide loads it, and a new
                // color is picked on every bind.
                imageView.setBackgroundColor(Color.parseColor(Constants.lightColors[Random().nextInt(Constants.lightColors.size)]))
                Glide.with(context!!).load(list[0]).apply(RequestOptions().centerCrop()).into(imageView)

                pic_layout.addView(imageView)
            }
            2 -> {
                val horWidth = (sWidth - margin) / 2
                val horHeight = (sWidth - margin) / 2
                for (i in 0..(imageCount - 1)) {
                    val imageView = ImageView(context)
                    val params = LinearLayout.LayoutParams(horWidth, horHeight)
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Only the first of the two images gets the right margin, so the gap appears
                    // once, between them.
                    if (i != imageCount - 1) {
                        params.rightMargin = margin
                    }
                    imageView.layoutParams = params
                    imageView.tag = "post_item_image_view$i"

                    imageView.setBackgroundColor(Color.parseColor(Constants.lightColors[Random().nextInt(Constants.lightColors.size)]))
                    Glide.with(context!!).load(AppUtil.appendImageSuffix(list[i])).apply(RequestOptions().centerCrop()).into(imageView)

                    pic_layout.addView(imageView)
                }
            }
            3 -> {
                // leftW is (1080 - 18) / 3 = 354. The large left image is 708 wide and the right
                // column is 372, which is 354 plus 18 of left padding, for a total of 1080.
                val leftW = (sWidth - margin) / 3
                val height = (sWidth - margin) / 2
                val imageView0 = ImageView(context)
                imageView0.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView0.layoutParams = LinearLayout.LayoutParams(leftW * 2, height)
                imageView0.setBackgroundColor(Color.parseColor(Constants.lightColors[Random().nextInt(Constants.lightColors.size)]))
                Glide.with(context!!).load(AppUtil.appendImageSuffix(list[0])).apply(RequestOptions().centerCrop()).into(imageView0)
                imageView0.tag = "post_item_image_view0"
                pic_layout.addView(imageView0)

                val rightContainer = LinearLayout(context)
                rightContainer.layoutParams = LinearLayout.LayoutParams(leftW + margin, height)
                rightContainer.orientation = LinearLayout.VERTICAL
                rightContainer.setPadding(margin, 0, 0, 0)
                val imageView1 = ImageView(context)
                imageView1.scaleType = ImageView.ScaleType.CENTER_CROP
                // Each stacked image is (531 - 18) / 2 = 256 high. With the 18 top margin on the
                // second, the column is 530 high, one pixel short of 531 because of integer
                // division.
                imageView1.layoutParams = LinearLayout.LayoutParams(leftW, (height - margin) / 2)
                imageView1.tag = "post_item_image_view1"
                imageView1.setBackgroundColor(Color.parseColor(Constants.lightColors[Random().nextInt(Constants.lightColors.size)]))
                Glide.with(context!!).load(AppUtil.appendImageSuffix(list[1])).apply(RequestOptions().centerCrop()).into(imageView1)
                rightContainer.addView(imageView1)

                val imageView2 = ImageView(context)
                imageView2.scaleType = ImageView.ScaleType.CENTER_CROP
                val iv2Params = LinearLayout.LayoutParams(leftW, (height - margin) / 2)
                iv2Params.topMargin = margin
                imageView2.layoutParams = iv2Params
                imageView2.tag = "post_item_image_view2"
                imageView2.setBackgroundColor(Color.parseColor(Constants.lightColors[Random().nextInt(Constants.lightColors.size)]))
                Glide.with(context!!).load(AppUtil.appendImageSuffix(list[2])).apply(RequestOptions().centerCrop()).into(imageView2)
                rightContainer.addView(imageView2)
                pic_layout.addView(rightContainer)
            }
        }
    }

    /**
     * The refresh methods redraw one counter from questionInfo, so callers must update the model
     * before calling them.
     */
    fun refreshScanNum() {
        tv_scan_num.text = questionInfo.scanNum
    }

    fun refreshCommentNum() {
        tv_comment_num.text = questionInfo.commentNum
    }

    /**
     * The pressed icon and theme color mark a praised question, and the plain icon and intro color
     * mark the rest.
     */
    fun refreshPraise() {
        if (questionInfo.isPraise == "1") {
            val praised = tv_praise_num
            DringUtil.setLeftDrawable(R.drawable.ic_topic_praise_press, praised)
            praised.setTextColor(resources.getColor(R.color.main_theme_color))
        } else {
            val should = tv_praise_num
            DringUtil.setLeftDrawable(R.drawable.ic_topic_praise, should)
            should.setTextColor(resources.getColor(R.color.intro_color))
        }

        tv_praise_num.text = questionInfo.praiseNum
    }

    /**
     * Runs only while praiseBusy is true, so clicks made while a request is pending are ignored.
     */
    private fun sendPraise(praise: String) {
        if (praiseBusy) {
            praiseBusy = false
            // Captures the model that was clicked. If the view is rebound before the reply
            // arrives, the count still lands on the right question.
            val target = questionInfo
            QuestionApi.praiseQuestion(target.id, praise, object : CallbackListener {
                override fun onSuccess(any: Any?, msg: String?) {
                    praiseBusy = true
                    if (praise == "1") {
                        target.isPraise = "1"
                        // The count is kept as a string and shifted by one, so "12" becomes "13"
                        // on praise and "11" on unpraise.
                        target.praiseNum = (target.praiseNum.toInt() + 1).toString()
                    } else {
                        target.isPraise = "0"
                        target.praiseNum = (target.praiseNum.toInt() - 1).toString()
                    }
                    // Redraws only if this view still shows the same object. Otherwise the changed
                    // model is drawn when it is next bound.
                    if (target === questionInfo) {
                        refreshPraise()
                    }
                }

                // Re-enables the button and shows the server message. The model is left unchanged,
                // so the UI keeps its previous state.
                override fun onError(error: String?, code: Int) {
                    praiseBusy = true
                    AppUtil.showToastOnMainThread(error)
                }
            })
        }
    }

    /**
     * Uses the same icon and color scheme as refreshPraise, driven by isCollect and favouriteNum.
     */
    fun refreshFavorite() {
        if (questionInfo.isCollect == "1") {
            val collected = tv_favorite_num
            DringUtil.setLeftDrawable(R.drawable.ic_topic_favorite_press, collected)
            collected.setTextColor(resources.getColor(R.color.main_theme_color))
        } else {
            val should = tv_favorite_num
            DringUtil.setLeftDrawable(R.drawable.ic_topic_favorite, should)
            should.setTextColor(resources.getColor(R.color.intro_color))
        }

        tv_favorite_num.text = questionInfo.favouriteNum
    }

    /**
     * Follows the same pattern as sendPraise, with followQuestion and collectBusy: one request at
     * a time, the clicked model captured, favouriteNum shifted by one, and a redraw only while
     * that model is still bound.
     */
    private fun sendCollect(collect: String) {
        if (collectBusy) {
            collectBusy = false
            val target = questionInfo
            QuestionApi.followQuestion(target.id, collect, object : CallbackListener {
                override fun onSuccess(any: Any?, msg: String?) {
                    collectBusy = true
                    if (collect == "1") {
                        target.isCollect = "1"
                        target.favouriteNum = (target.favouriteNum.toInt() + 1).toString()
                    } else {
                        target.isCollect = "0"
                        target.favouriteNum = (target.favouriteNum.toInt() - 1).toString()
                    }
                    if (target === questionInfo) {
                        refreshFavorite()
                    }
                }

                override fun onError(error: String?, code: Int) {
                    collectBusy = true
                    AppUtil.showToastOnMainThread(error)
                }
            })
        }
    }
}

/*
 * Renders one topic post as a list item. setInfo binds a PostInfo to the inflated layout and fills
 * in the author, the title, the counters and up to three images. It also wires the clicks for
 * praising, collecting, opening the author's profile and posting to the topic. Praise and collect
 * clicks send a toggle request through CommunityApi. On success, the callback changes the counts
 * on the PostInfo that was clicked and redraws only if that object is still bound. The update
 * methods read only postInfo, so they show whatever setInfo or a request callback last left there.
 * Every constructor inflates the layout first, so the findViewById calls find their children.
 */
package com.elmetro.ring.activity.main.view

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.main.base.startIntentFromView
import com.elmetro.ring.activity.topic.TopicPostActivity
import com.elmetro.ring.activity.topic.view.DrawableCenterTextView
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.ShareInfo
import com.elmetro.ring.model.Topic
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.OptTextView
import org.jetbrains.anko.textColor

class TopicContentItem : RelativeLayout {
    /**
     * Starts as an empty PostInfo and only setInfo replaces it; the network callbacks compare
     * against it by identity to decide whether to redraw.
     */
    var postInfo = PostInfo()
        private set
    /**
     * Each flag is false while its request is in flight, so repeated taps send no second request
     * until onSuccess or onError sets it back to true.
     */
    private var praiseReady = true
    private var collectReady = true

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        inflateLayout()
    }

    /**
     * Inflates topic_content_item with this view as parent, so the layout's children become direct
     * children of this RelativeLayout.
     */
    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.topic_content_item, this)
    }

    /**
     * The view's context must be an Activity, because the click handlers and layoutImages cast it
     * to one.
     */
    fun setInfo(model: PostInfo, shareListener: ((ShareInfo) -> Unit)? = null) {
        postInfo = model
        val avatar = model.avatar
        UserUtil.loadAvatar(context, avatar, findViewById(R.id.iv_avatar))
        findViewById<TextView>(R.id.tv_nickname).setText(model.nickname)
        val levelStr = model.level
        if (levelStr == null || levelStr.isEmpty()) {
            // INVISIBLE rather than GONE, so the level slot keeps its space when the level is null
            // or empty.
            findViewById<TextView>(R.id.tv_level).setVisibility(View.INVISIBLE)
        } else {
            findViewById<TextView>(R.id.tv_level).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_level).setText(levelStr)
        }
        val tvTitle = findViewById<OptTextView>(R.id.tv_title)
        // Cleared first because the appends below add to the existing text, so a rebound item
        // would otherwise keep the previous post's title.
        tvTitle.setText("")
        // Only one badge shows: isRecommend takes precedence over indexRecommend when both are
        // "1".
        if (model.isRecommend == "1") {
            tvTitle.appendImage("加精", R.drawable.ic_topic_fine).append(" ")
        } else if (model.indexRecommend == "1") {
            tvTitle.appendImage("推荐", R.drawable.ic_topic_recommend).append(" ")
        }
        // Wraps the title in hashes unless it already starts with one: "abc" becomes "#abc# ",
        // while "#abc" becomes "#abc ".
        if (model.title.startsWith("#")) {
            tvTitle.appendColoredText(model.title + " ", R.color.content_color)
        } else {
            tvTitle.appendColoredText("#" + model.title + "# ", R.color.content_color)
        }
        tvTitle.appendColoredText(model.content, R.color.content_second_color)
        updateScanNum()
        updateCommentNum()
        updatePraiseView()
        var tv = findViewById<TextView>(R.id.tv_praise_num)
        tv.bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity)) {
                // Sends the opposite of the current state, read from postInfo at click time: a
                // praised post ("1") sends "0".
                requestPraise(if (postInfo.isPraise == "1") "0" else "1")
            }
        }
        updateFavouriteView()
        findViewById<TextView>(R.id.tv_favorite_num).bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity)) {
                requestCollect(if (postInfo.isCollect == "1") "0" else "1")
            }
        }
        tv = findViewById<TextView>(R.id.tv_comment_num)
        tv.bindNoDoubleClickListener {
        }
        // Only the first three images are laid out; with more, the tag shows the total count, e.g.
        // 5 images give three thumbnails and "5".
        layoutImages(model.images)
        if (model.images.size > 3) {
            findViewById<TextView>(R.id.tv_more_image_tag).setVisibility(View.VISIBLE)
            findViewById<TextView>(R.id.tv_more_image_tag).setText(model.images.size.toString())
        } else {
            findViewById<TextView>(R.id.tv_more_image_tag).setVisibility(View.GONE)
        }
        findViewById<ImageView>(R.id.iv_avatar).bindNoDoubleClickListener {
            val intent = Intent(context as Activity, DrzPersonalActivity::class.java)
                    .putExtra("user", User(model.userId, model.nickname, model.avatar))
            startIntentFromView(context as Activity, intent)
        }
        findViewById<DrawableCenterTextView>(R.id.tv_join_num).bindNoDoubleClickListener {
            val activity = context as Activity
            if (UserUtil.checkLogin(activity)) {
                // The posting screen gets a Topic carrying only this post's topic id and title.
                val topic = Topic().apply {
                    topicId = model.topicId
                    topicTitle = model.title
                }
                val intent = Intent(activity, TopicPostActivity::class.java)
                        .putExtra("topic", topic)
                startIntentFromView(activity, intent)
            }
        }
    }

    /**
     * Rebuilds pic_layout from scratch on each call, sizing views from the screen width and a 6dp
     * gap, and hides the layout when the list is empty.
     */
    private fun layoutImages(list: List<String>) {
        val count = if (list.size > 3) 3 else list.size
        val layout = findViewById<LinearLayout>(R.id.pic_layout)
        layout.removeAllViews()
        val space = AppUtil.dpToPx(6f)
        val screenWidth = AppUtil.getScreenWidth(context as Activity)
        if (count == 0) {
            layout.visibility = View.GONE
        } else {
            layout.visibility = View.VISIBLE
        }
        when (count) {
            1 -> {
                // A single image spans the screen width, with half of (width minus gap) as its
                // height: for a 1080px width and an 18px gap, that is 1080 by 531.
                val imgWidth = (screenWidth - space) / 2
                val imgIconWidth = screenWidth
                val iv = ImageView(context)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.layoutParams = LinearLayout.LayoutParams(imgIconWidth, imgWidth)
                iv.tag = "post_item_image_view0"
                Glide.with(context)
                        .load(list[0])
                        .apply(RequestOptions().centerCrop())
                        .into(iv)
                layout.addView(iv)
            }
            2 -> {
                // Two square images of (width minus gap) / 2 each, with the gap as right margin on
                // the first only: 531 + 18 + 531 = 1080 for the example numbers.
                val imgWidth = (screenWidth - space) / 2
                for (i in 0 until count) {
                    val iv = ImageView(context)
                    val iconLayoutParam = LinearLayout.LayoutParams(imgWidth, imgWidth)
                    iv.scaleType = ImageView.ScaleType.CENTER_CROP
                    if (i != count - 1) {
                        iconLayoutParam.rightMargin = space
                    }
                    iv.layoutParams = iconLayoutParam
                    iv.tag = "post_item_image_view$i"
                    Glide.with(context)
                            .load(AppUtil.appendImageSuffix(list[i]))
                            .apply(RequestOptions().centerCrop())
                            .into(iv)
                    layout.addView(iv)
                }
            }
            3 -> {
                // One large image takes the left two thirds and two images stack on the right.
                // With 1080px and an 18px gap, the big image is 708 by 531. The right column is
                // 354 plus 18 padding, 372 wide, so 708 + 372 = 1080. Each small image is 354 by
                // (531 - 18) / 2 = 256, and the lower one has an 18px top margin, 530 in total.
                val imgBigWidth = (screenWidth - space) / 3
                val imgBigHeight = (screenWidth - space) / 2
                // 左上角大图
                val iv = ImageView(context)
                iv.scaleType = ImageView.ScaleType.CENTER_CROP
                iv.layoutParams = LinearLayout.LayoutParams(imgBigWidth * 2, imgBigHeight)
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(list[0]))
                        .apply(RequestOptions().centerCrop())
                        .into(iv)
                iv.tag = "post_item_image_view0"
                layout.addView(iv)
                // 右方两张小图
                val layoutRight = LinearLayout(context)
                layoutRight.layoutParams = LinearLayout.LayoutParams(imgBigWidth + space, imgBigHeight)
                layoutRight.orientation = LinearLayout.VERTICAL
                layoutRight.setPadding(space, 0, 0, 0)

                val iv1 = ImageView(context)
                iv1.scaleType = ImageView.ScaleType.CENTER_CROP
                iv1.layoutParams = LinearLayout.LayoutParams(imgBigWidth, (imgBigHeight - space) / 2)
                iv1.tag = "post_item_image_view1"
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(list[1]))
                        .apply(RequestOptions().centerCrop())
                        .into(iv1)
                layoutRight.addView(iv1)
                val iv2 = ImageView(context)
                iv2.scaleType = ImageView.ScaleType.CENTER_CROP
                iv2.layoutParams = LinearLayout.LayoutParams(imgBigWidth, (imgBigHeight - space) / 2).apply {
                    topMargin = space
                }
                iv2.tag = "post_item_image_view2"
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(list[2]))
                        .apply(RequestOptions().centerCrop())
                        .into(iv2)
                layoutRight.addView(iv2)
                // Same view as layout above, looked up again by id.
                val vLayout = findViewById<LinearLayout>(R.id.pic_layout)
                vLayout.addView(layoutRight)
            }
        }
    }

    /**
     * Like the other update methods, shows postInfo's current value, so it reflects the last
     * setInfo or request callback.
     */
    fun updateScanNum() {
        findViewById<TextView>(R.id.tv_scan_num).setText(postInfo.scanNum)
    }

    fun updateCommentNum() {
        findViewById<TextView>(R.id.tv_comment_num).setText(postInfo.commentNum)
    }

    fun updatePraiseView() {
        val tv = findViewById<TextView>(R.id.tv_praise_num)
        if (postInfo.isPraise == "1") {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_praise_press, tv)
            tv.textColor = resources.getColor(R.color.main_theme_color)
        } else {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_praise, tv)
            tv.textColor = resources.getColor(R.color.intro_color)
        }
        tv.setText(postInfo.praiseNum)
    }

    fun updateFavouriteView() {
        val tv = findViewById<TextView>(R.id.tv_favorite_num)
        if (postInfo.isCollect == "1") {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_favorite_press, tv)
            tv.textColor = resources.getColor(R.color.main_theme_color)
        } else {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_favorite, tv)
            tv.textColor = resources.getColor(R.color.intro_color)
        }
        tv.setText(postInfo.favouriteNum)
    }

    /**
     * Captures postInfo before the call, so the reply updates the post that was clicked even if
     * setInfo rebinds the view meanwhile.
     */
    private fun requestPraise(praise: String) {
        if (praiseReady) {
            praiseReady = false
            val info = postInfo
            CommunityApi.addTopicPostPraise(1, info.id, praise, object : CallbackListener {
                override fun onSuccess(data: Any?, message: String?) {
                    praiseReady = true
                    if (praise == "1") {
                        info.isPraise = "1"
                        // Adjusts the count locally instead of re-reading it: "12" with praise "1"
                        // becomes "13"; praiseNum must parse as an Int.
                        info.praiseNum = (info.praiseNum.toInt() + 1).toString()
                    } else {
                        info.isPraise = "0"
                        info.praiseNum = (info.praiseNum.toInt() - 1).toString()
                    }
                    // Redraws only when the view still holds the same PostInfo object, so an older
                    // reply never paints its state over a newly bound post.
                    if (postInfo === info) updatePraiseView()
                }

                override fun onError(message: String?, code: Int) {
                    // Resets the flag without changing any state, so the user can tap again after
                    // the error toast.
                    praiseReady = true
                    AppUtil.showToastOnMainThread(message)
                }
            })
        }
    }

    /**
     * Same flow as requestPraise, applied to isCollect and favouriteNum.
     */
    private fun requestCollect(collect: String) {
        if (collectReady) {
            collectReady = false
            val info = postInfo
            CommunityApi.addTopicPostCollect(1, info.id, collect, object : CallbackListener {
                override fun onSuccess(data: Any?, message: String?) {
                    collectReady = true
                    if (collect == "1") {
                        info.isCollect = "1"
                        info.favouriteNum = (info.favouriteNum.toInt() + 1).toString()
                    } else {
                        info.isCollect = "0"
                        info.favouriteNum = (info.favouriteNum.toInt() - 1).toString()
                    }
                    if (postInfo === info) updateFavouriteView()
                }

                override fun onError(message: String?, code: Int) {
                    collectReady = true
                    AppUtil.showToastOnMainThread(message)
                }
            })
        }
    }
}

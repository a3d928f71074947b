/*
 * Renders one community post from a PostInfo inside a RelativeLayout: avatar, nickname, level, a
 * title line with an optional badge, view, comment, praise and favourite counters, and up to three
 * images arranged by how many there are. setInfo stores the model in postInfo and then calls the
 * update methods, which read that field rather than the argument. Praise and favourite taps
 * require login, send the opposite of the current flag through CommunityApi, and on success change
 * the flag and count of the model that was tapped. The view redraws only if it still shows that
 * same model. The canPraise and canCollect flags ignore taps while a request is pending.
 */
package com.elmetro.ring.activity.community.view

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
import com.elmetro.ring.activity.topic.view.DrawableCenterTextView
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.view.OptTextView

import org.jetbrains.anko.textColor

/**
 * 单个帖子
 */
class PostItem : RelativeLayout {
    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        inflateLayout()
    }

    /**
     * Inflating with this as root attaches the post_item children directly to this view, so every
     * findViewById below depends on that layout's ids.
     */
    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.post_item, this)
    }

    /**
     * Starts as an empty PostInfo until setInfo is called. Handlers and update methods read this
     * field at call time, so after the view is bound to another post they act on the new model.
     */
    var postInfo: PostInfo = PostInfo()
        private set

    fun setInfo(model: PostInfo) {
        this.postInfo = model
        UserUtil.loadAvatar(context, model.avatar, findViewById(R.id.iv_avatar))
        findViewById<TextView>(R.id.tv_nickname).text = model.nickname
        // INVISIBLE rather than GONE keeps the level's space, so the rest of the row keeps its
        // position when the level is empty or null.
        if (model.level.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_level).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tv_level).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_level).text = model.level
        }

        // The title is cleared first because appendImage and appendColoredText add to the existing
        // text, so rebinding would otherwise pile up badges and text. isRecommend takes
        // precedence, so at most one badge is shown.
        findViewById<OptTextView>(R.id.tv_title).text = ""
        if (model.isRecommend == "1") {
            findViewById<OptTextView>(R.id.tv_title).appendImage("加精", R.drawable.ic_topic_fine)
        } else if (model.indexRecommend == "1") {
            findViewById<OptTextView>(R.id.tv_title).appendImage("推荐", R.drawable.ic_topic_recommend)
        }
        findViewById<OptTextView>(R.id.tv_title).appendColoredText("【" + model.title + "】 ", R.color.content_color).appendColoredText(model.content, R.color.content_second_color)

        updateScanNum()
        updateCommentNum()
        updatePraiseState()
        // The value sent is the inverse of the current flag: isPraise "1" sends "0", and any other
        // value sends "1". The context must be an Activity, or the cast throws.
        findViewById<DrawableCenterTextView>(R.id.tv_praise_num).bindNoDoubleClick {
            if(UserUtil.checkLogin(context as Activity)) {
                sendPraise(if (postInfo.isPraise == "1") "0" else "1")
            }
        }
        updateFavouriteState()
        findViewById<DrawableCenterTextView>(R.id.tv_favorite_num).bindNoDoubleClick {
            if(UserUtil.checkLogin(context as Activity)) {
                sendCollect(if (postInfo.isCollect == "1") "0" else "1")
            }
        }
        findViewById<DrawableCenterTextView>(R.id.tv_comment_num).bindNoDoubleClickListener { }

        showImages(model.images)
        // showImages draws at most three images, so this tag shows the full count. For example, 5
        // images give three thumbnails and the text "5".
        if (model.images.size > 3) {
            findViewById<TextView>(R.id.tv_more_image_tag).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_more_image_tag).text = "${model.images.size}"
        } else {
            findViewById<TextView>(R.id.tv_more_image_tag).visibility = View.GONE
        }


        // The User is built from the model argument captured at bind time, not from the postInfo
        // field.
        findViewById<ImageView>(R.id.iv_avatar).bindNoDoubleClick {
            val intent = Intent(context as Activity, DrzPersonalActivity::class.java).apply {
                putExtra("user", User(model.userId, model.nickname, model.avatar))
            }
            startIntentFromView(context as Activity, intent)

        }
    }

    /**
     * list.size is capped at 3 here. With 0 the container is hidden and the when below adds
     * nothing.
     */
    private fun showImages(list: List<String>) {
        val count = if (list.size > 3) 3 else list.size
        // Clearing the container first makes a rebind replace the old images instead of adding to
        // them.
        findViewById<LinearLayout>(R.id.pic_layout).removeAllViews()
        // Sizes are based on the full screen width. For example, with width 1080 and margin 18,
        // count 1 gives 1080x531, count 2 gives two 531x531 images with an 18 px gap, and count 3
        // gives a 708x531 image beside a 372-wide column.
        val margin = AppUtil.dpToPx(6f)
        val width = AppUtil.getScreenWidth(context as Activity)
        if (count == 0) {
            findViewById<LinearLayout>(R.id.pic_layout).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.pic_layout).visibility = View.VISIBLE

        }
        when (count) {
            1 -> {
                // A single image spans the full width but uses the same height as the two-image
                // row. Unlike the other cases, its URL is loaded without appendImageSuffix.
                val height = (width - margin) / 2.0
                val imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                imageView.layoutParams = LinearLayout.LayoutParams(width, height.toInt())
                // Each tag ends with the image's index in the list.
                imageView.tag = "post_item_image_view" + 0
                Glide.with(context)
                        .load(list[0])
                        .apply(RequestOptions().centerCrop())
                        .into(imageView)
                findViewById<LinearLayout>(R.id.pic_layout).addView(imageView)
            }
            2 -> {

                val picWidth = (width - margin) / 2.0
                val picHeight = (width - margin) / 2.0

                for (i in 0 until count) {
                    val imageView = ImageView(context)
                    val params = LinearLayout.LayoutParams(picWidth.toInt(), picHeight.toInt())
                    imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                    // Only images before the last one get a right margin, so the two widths plus
                    // one gap total width minus one rounding pixel.
                    if (i != count - 1) {
                        params.rightMargin = margin
                    }
                    imageView.layoutParams = params
                    imageView.tag = "post_item_image_view" + i
                    Glide.with(context)
                            .load(AppUtil.appendImageSuffix(list[i]))
                            .apply(RequestOptions().centerCrop())
                            .into(imageView)
                    findViewById<LinearLayout>(R.id.pic_layout).addView(imageView)
                }
            }
            3 -> {
                val picWidth = (width - margin) / 3.0
                val picHeight = (width - margin) / 2.0

                var imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // The large left image is two thirds wide: 354 * 2 = 708 in the example.
                imageView.layoutParams = LinearLayout.LayoutParams(picWidth.toInt() * 2, picHeight.toInt())
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(list[0]))
                        .apply(RequestOptions().centerCrop())
                        .into(imageView)
                imageView.tag = "post_item_image_view" + 0
                findViewById<LinearLayout>(R.id.pic_layout).addView(imageView)

                val linearLayout = LinearLayout(context)
                // The column is widened by margin because its left padding takes that space, which
                // leaves exactly picWidth for each small image.
                linearLayout.layoutParams = LinearLayout.LayoutParams(picWidth.toInt() + margin, picHeight.toInt())
                linearLayout.orientation = LinearLayout.VERTICAL
                linearLayout.setPadding(margin, 0, 0, 0)

                imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                // Each small image is (picHeight - margin) / 2 tall, 256 in the example. Two of
                // them plus the 18 topMargin total 530, which matches the 531 height of the large
                // image within rounding.
                imageView.layoutParams = LinearLayout.LayoutParams(picWidth.toInt(), ((picHeight - margin) / 2.0).toInt())
                imageView.tag = "post_item_image_view" + 1
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(list[1]))
                        .apply(RequestOptions().centerCrop())
                        .into(imageView)
                linearLayout.addView(imageView)

                imageView = ImageView(context)
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                val params = LinearLayout.LayoutParams(picWidth.toInt(), ((picHeight - margin) / 2.0).toInt())
                params.topMargin = margin
                imageView.layoutParams = params
                imageView.tag = "post_item_image_view" + 2
                Glide.with(context)
                        .load(AppUtil.appendImageSuffix(list[2]))
                        .apply(RequestOptions().centerCrop())
                        .into(imageView)
                linearLayout.addView(imageView)

                findViewById<LinearLayout>(R.id.pic_layout).addView(linearLayout)
            }
        }


    }

    /**
     * 更新浏览量
     */
    fun updateScanNum() {
        findViewById<TextView>(R.id.tv_scan_num).text = postInfo.scanNum
    }

    fun updateCommentNum() {
        findViewById<DrawableCenterTextView>(R.id.tv_comment_num).text = postInfo.commentNum
    }

    /**
     * 更新点赞状态
     */
    fun updatePraiseState() {
        // Only "1" means praised. Any other value, including null or empty, draws the unpressed
        // icon and grey colour.
        if (postInfo.isPraise == "1") {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_praise_press, findViewById<DrawableCenterTextView>(R.id.tv_praise_num))
            findViewById<DrawableCenterTextView>(R.id.tv_praise_num).textColor = resources.getColor(R.color.main_theme_color)
        } else {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_praise, findViewById<DrawableCenterTextView>(R.id.tv_praise_num))
            findViewById<DrawableCenterTextView>(R.id.tv_praise_num).textColor = resources.getColor(R.color.intro_color)
        }
        findViewById<DrawableCenterTextView>(R.id.tv_praise_num).text = postInfo.praiseNum
    }

    /**
     * 更新收藏状态
     */
    fun updateFavouriteState() {
        if (postInfo.isCollect == "1") {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_favorite_press, findViewById<DrawableCenterTextView>(R.id.tv_favorite_num))
            findViewById<DrawableCenterTextView>(R.id.tv_favorite_num).textColor = resources.getColor(R.color.main_theme_color)
        } else {
            DringUtil.setLeftDrawable(R.drawable.ic_topic_favorite, findViewById<DrawableCenterTextView>(R.id.tv_favorite_num))
            findViewById<DrawableCenterTextView>(R.id.tv_favorite_num).textColor = resources.getColor(R.color.intro_color)
        }
        findViewById<DrawableCenterTextView>(R.id.tv_favorite_num).text = postInfo.favouriteNum
    }

    /**
     * This flag is cleared before a praise request and set again in both callbacks, so only one
     * praise request is in flight per view.
     */
    private var canPraise = true
    /**
     * 发送点赞
     */
    private fun sendPraise(value: String) {
        if (canPraise) {
            canPraise = false
            // The model is captured so the callback updates the post that was tapped, even if
            // setInfo binds this view to another post before the response arrives.
            val info = postInfo
            CommunityApi.addTopicPostPraise(0, info.id, value, object : CallbackListener {
                override fun onSuccess(response: Any?, responseMessage: String?) {
                    canPraise = true
                    if (value == "1") {
                        info.isPraise = "1"
                        // The count is changed locally by one, and the response body is ignored.
                        // For example, "12" becomes "13". A praiseNum that is not an integer makes
                        // toInt throw.
                        info.praiseNum = "${info.praiseNum.toInt()+1}"
                    } else {
                        info.isPraise = "0"
                        info.praiseNum = "${info.praiseNum.toInt()-1}"
                    }
                    // The identity check skips redrawing when the view now shows a different post.
                    // The captured model is still updated.
                    if (postInfo === info) updatePraiseState()
                }

                // On failure the model stays unchanged, the flag is reset so the user can tap
                // again, and the server message is shown as a toast.
                override fun onError(errorMessage: String?, code: Int) {
                    canPraise = true
                    AppUtil.showToastOnMainThread(errorMessage)
                }

            })
        }
    }

    /**
     * Works like canPraise, but for favourite requests, so only one is pending at a time.
     */
    private var canCollect = true
    /**
     * 发送收藏
     */
    private fun sendCollect(value: String) {
        if (canCollect) {
            canCollect = false
            // This mirrors sendPraise: it changes the captured model's isCollect and favouriteNum,
            // and redraws only if that model is still bound.
            val info = postInfo
            CommunityApi.addTopicPostCollect(0, info.id, value, object : CallbackListener {
                override fun onSuccess(response: Any?, responseMessage: String?) {
                    canCollect = true
                    if (value == "1") {
                        info.isCollect = "1"
                        // favouriteNum is parsed with toInt, so a value that is not an integer
                        // throws. For example, "4" becomes "5".
                        info.favouriteNum = "${info.favouriteNum.toInt()+1}"
                    } else {
                        info.isCollect = "0"
                        info.favouriteNum = "${info.favouriteNum.toInt()-1}"
                    }
                    if (postInfo === info) updateFavouriteState()
                }

                // A failed favourite request leaves the counters as they were, allows another try
                // and toasts the error.
                override fun onError(errorMessage: String?, code: Int) {
                    canCollect = true
                    AppUtil.showToastOnMainThread(errorMessage)
                }

            })
        }
    }
}

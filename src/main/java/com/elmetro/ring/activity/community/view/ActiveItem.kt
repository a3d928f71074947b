/*
 * Shows one PostInfo as a row: avatar, nickname, level, a title line with an optional badge,
 * counters and at most one picture. setInfo must run first; it stores the post and wires the
 * clicks, and updateScanNum and updateFavorite redraw from that stored post. Tapping the favourite
 * counter calls requestCollect, which sends the toggled state, edits the captured post on success
 * and redraws only while the view still shows that post. The context must be an Activity, since
 * several paths cast it.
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

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.activity.community.DrzPersonalActivity
import com.elmetro.ring.activity.main.base.startIntentFromView
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.User
import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick
import com.elmetro.ring.util.bindNoDoubleClickListener

import kotlinx.android.synthetic.main.active_item.view.*
import org.jetbrains.anko.textColor

class ActiveItem : RelativeLayout {
    /**
     * Replaced only through setInfo; requestCollect compares against it to detect that the view
     * was rebound in the meantime.
     */
    var postInfo = PostInfo()
        private set
    /**
     * False while a collect request is in flight, so repeated taps send no second request; it is
     * reset on both success and failure.
     */
    private var collectEnabled = true

    constructor(context: Context) : super(context) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        inflateLayout()
    }

    constructor(context: Context, attrs: AttributeSet, i: Int) : super(context, attrs, i) {
        inflateLayout()
    }

    fun inflateLayout() {
        LayoutInflater.from(context).inflate(R.layout.active_item, this)
    }

    fun setInfo(model: PostInfo) {
        this.postInfo = model
        UserUtil.loadAvatar(context, model.avatar, iv_avatar!!)
        tv_nickname!!.text = model.nickname
        if (model.level.isNullOrEmpty())
            tv_level!!.visibility = View.INVISIBLE
        else {
            tv_level!!.visibility = View.VISIBLE
            tv_level!!.text = model.level
        }

        // Cleared first because the append calls add to the existing text, so a rebound row would
        // otherwise keep the previous post's title. isRecommend wins when both flags are "1".
        tv_title.text = ""
        if (model.isRecommend == "1")
            tv_title.appendImage("加精", R.drawable.ic_topic_fine)
        else if (model.indexRecommend == "1")
            tv_title.appendImage("推荐", R.drawable.ic_topic_recommend)

        tv_title.appendColoredText("【${model.title}】 ", R.color.content_color)
            .appendColoredText(model.content, R.color.content_second_color)

        updateScanNum()
        updateFavorite()
        // Sends the opposite of the current state: isCollect "1" requests "0", and anything else
        // requests "1". Nothing is sent when checkLogin returns false.
        tv_favorite_num.bindNoDoubleClick {
            if (UserUtil.checkLogin(context as Activity)) requestCollect(if (postInfo.isCollect == "1") "0" else "1")
        }
        tv_comment_num!!.text = model.commentNum
        tv_comment_num.bindNoDoubleClickListener {
        }
        tv_join_num!!.text = model.joinNum
        tv_join_num.bindNoDoubleClickListener {
        }

        // 显示图片
        showImages(model.images)

        // 跳转到个人主页
        iv_avatar!!.bindNoDoubleClick {
            val intent = Intent(context as Activity, DrzPersonalActivity::class.java)
            intent.putExtra("user", User(model.userId, model.nickname, model.avatar))
            startIntentFromView(context as Activity, intent)
        }
    }

    private fun showImages(images: List<String?>?) {
        if (images == null || images.isEmpty()) {
            pic_layout!!.visibility = View.GONE
            return
        }
        // Old children are removed so rebinding does not stack pictures; only images[0] is shown,
        // even when the list holds more.
        pic_layout!!.visibility = View.VISIBLE
        pic_layout!!.removeAllViews()
        val bmpW = AppUtil.getScreenWidth((context as Activity?)!!)
        // Integer arithmetic keeps a fixed aspect ratio: a 1080-pixel-wide screen gives 1080 * 220
        // / 645 = 368.
        val bmpH = bmpW * 220 / 645
        val imageView = ImageView(context)
        imageView.scaleType = ImageView.ScaleType.CENTER_CROP
        val layoutParams = LinearLayout.LayoutParams(bmpW, bmpH)
        imageView.layoutParams = layoutParams
        imageView.tag = "post_item_image_view" + 0
        Glide.with(context!!).load(images[0]).apply(RequestOptions().centerCrop())
            .into(imageView)
        pic_layout!!.addView(imageView)
    }

    fun updateScanNum() {
        tv_scan_num!!.text = postInfo.scanNum
    }

    fun updateFavorite() {
        if (postInfo.isCollect == "1") {
            DringUtil.setLeftDrawable(
                R.drawable.ic_topic_favorite_press,
                tv_favorite_num!!
            )
            tv_favorite_num!!.textColor = resources.getColor(R.color.main_theme_color)
        } else {
            DringUtil.setLeftDrawable(
                R.drawable.ic_topic_favorite,
                tv_favorite_num!!
            )
            tv_favorite_num!!.textColor = resources.getColor(R.color.intro_color)
        }
        tv_favorite_num!!.text = postInfo.favouriteNum
    }

    @Throws(Exception::class)
    private fun requestCollect(collect: String) {
        if (!collectEnabled)
            return
        collectEnabled = false
        // Captured so the reply updates the post it was sent for, even if setInfo binds another
        // one first.
        val post = postInfo
        CommunityApi.addActiveCollect(post.id, collect, object : CallListener {
            override fun onResult(result: ResponseResult<*>) {
                if (result.isSuccess) {
                    collectEnabled = true
                    if (collect == "1") {
                        post.isCollect = "1"
                        // The count is parsed with toInt, so "5" becomes "6" when collecting and
                        // "4" when removing.
                        post.favouriteNum =
                                (post.favouriteNum.toInt() + 1).toString()
                    } else {
                        post.isCollect = "0"
                        post.favouriteNum =
                                (post.favouriteNum.toInt() - 1).toString()
                    }
                    // Redraw only if the view still holds the same object; a recycled row now
                    // showing another post is left untouched.
                    if (post === postInfo) updateFavorite()
                } else {
                    collectEnabled = true
                    // On failure the post is unchanged and the server message is shown as a toast.
                    AppUtil.showToastOnMainThread(result.message)
                }
            }
        })
    }
}

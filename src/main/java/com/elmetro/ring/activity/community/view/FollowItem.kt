/*
 * Renders one user row with a follow button. setInfo loads the avatar as a centre-cropped circle
 * and shows the nickname. It shows a level only when one is present and styles the button from
 * isFollow. The click handler only calls UserUtil.requestFollow with the model and its position i,
 * and leaves this view's styling as it is.
 */
package com.elmetro.ring.activity.community.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.glide.CropCircleTransformation
import com.elmetro.ring.model.Follow
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClick

class FollowItem @JvmOverloads constructor(
        context: Context,
        attributeSetOld: AttributeSet? = null,
        defStyleAttr: Int = 0
) : RelativeLayout(context, attributeSetOld, defStyleAttr) {
    init {
        LayoutInflater.from(context).inflate(R.layout.follow_item, this)
    }

    fun setInfo(model: Follow, i: Int, isVLevel: Boolean) {
        // with just runs into() on the built request, which targets the avatar view inside this
        // layout.
        with(Glide.with(context).load(model.avatar).apply(RequestOptions().centerCrop().transform(CropCircleTransformation(context)))) {
            into(this@FollowItem.findViewById<ImageView>(R.id.iv_avatar))
        }
        findViewById<TextView>(R.id.tv_nickname).text = model.nickname
        // INVISIBLE rather than GONE keeps the level's space, so the row lays out the same with or
        // without a level.
        if (model.level.isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_level).visibility = View.INVISIBLE
        } else {
            findViewById<TextView>(R.id.tv_level).text = model.level
            findViewById<TextView>(R.id.tv_level).visibility = View.VISIBLE
        }
        // Only the exact string "1" counts as followed: it gets the normal background, the intro
        // colour and "已关注". Any other value, including null, gets the themed "关注" button.
        if ("1" == model.isFollow) {
            findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.btn_special_column_normal)
            findViewById<TextView>(R.id.tv_follow).setTextColor(resources.getColor(R.color.intro_color))
            findViewById<TextView>(R.id.tv_follow).text = "已关注"
        } else {
            findViewById<TextView>(R.id.tv_follow).setBackgroundResource(R.drawable.btn_special_column)
            findViewById<TextView>(R.id.tv_follow).setTextColor(resources.getColor(R.color.main_theme_color))
            findViewById<TextView>(R.id.tv_follow).text = "关注"
        }
        findViewById<TextView>(R.id.tv_follow).bindNoDoubleClick {
            // As shown above: only "1" is followed and sends an unfollow request (0); any other
            // value sends a follow request (1).
            if ("1" != model.isFollow) {
                UserUtil.requestFollow(1, model, i)
            } else {
                UserUtil.requestFollow(0, model, i)
            }
        }
    }
}

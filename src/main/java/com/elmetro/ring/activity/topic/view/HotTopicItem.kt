/*
 * A card that inflates the hot topic item layout into itself and fills it from a Topic: the title,
 * scan count and participator count go into text views, and each image URL becomes a square
 * ImageView in the picture row. Because the picture row is emptied before images are added,
 * setInfo can be called again on the same view without stacking old pictures.
 */
package com.elmetro.ring.activity.topic.view

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.Constants
import java.util.Random

class HotTopicItem : RelativeLayout {
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        initView()
    }

    fun initView() {
        LayoutInflater.from(context).inflate(R.layout.hot_topic_item, this)
    }

    fun setInfo(model: Topic) {
        findViewById<TextView>(R.id.tv_title).text = model.topicTitle
        findViewById<TextView>(R.id.tv_scan_num).text = model.scanNum
        findViewById<TextView>(R.id.tv_participator_num).text = model.participatorNum

        loadImages(model.images)
    }

    fun loadImages(images: List<String>) {
        // Clearing first keeps repeated calls from appending a second set of pictures after the
        // first.
        findViewById<LinearLayout>(R.id.pic_layout).removeAllViews()

        val padding = AppUtil.dpToPx(6f)
        // The width calculation below casts context to Activity, so this view must be created with
        // an Activity context or the cast throws.
        val horizontalMargin = resources.getDimensionPixelSize(R.dimen.activity_horizontal_margin)
        // Three equally sized images fit in one row between the horizontal margins
        val wh = (AppUtil.getScreenWidth(context as Activity) - 2 * horizontalMargin - 2 * padding) / 3
        val size = images.size
        for (index in 0 until size) {
            val iv = ImageView(context)
            val lp = LinearLayout.LayoutParams(wh, wh)
            // Only the last image gets no right margin, so a row of three has two gaps, matching
            // the 2 * padding taken out of the width. For example, a 1080 px screen, 48 px margins
            // and 18 px padding give (1080 - 96 - 36) / 3 = 316 px squares.
            if (index != size - 1) {
                lp.rightMargin = padding
            }
            iv.layoutParams = lp
            // A random light colour is picked per image on every call and stays visible behind the
            // ImageView until Glide fills it.
            val randomColor = Constants.lightColors[Random().nextInt(Constants.lightColors.size)]
            iv.setBackgroundColor(Color.parseColor(randomColor))
            // The URL gets the app's image suffix and is center-cropped to fill the square.
            Glide.with(context)
                .load(AppUtil.appendImageSuffix(images[index]))
                .apply(RequestOptions().centerCrop())
                .into(iv)
            findViewById<LinearLayout>(R.id.pic_layout).addView(iv)
        }
    }
}

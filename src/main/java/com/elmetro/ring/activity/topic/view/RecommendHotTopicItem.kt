/*
 * Shows one recommended hot topic as an image with its title underneath. The view inflates its
 * layout at construction and keeps direct references to the image and title. Callers then size it
 * with setImageSize and fill it with setInfo.
 */
package com.elmetro.ring.activity.topic.view

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.elmetro.ring.R
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.AppUtil

class RecommendHotTopicItem : LinearLayout {
    private var viewCache: HashMap<Int, View>? = null
    /**
     * Every constructor calls initView, so imageView and titleView are set before any public
     * method uses them.
     */
    constructor(context: Context) : super(context) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        initView()
    }

    private var imageView: ImageView? = null
    private var titleView: TextView? = null

    fun initView() {
        // Passing this as the root attaches the inflated layout to this view.
        val view = LayoutInflater.from(getContext()).inflate(R.layout.recommend_hot_topic_item, this)
        imageView = view.findViewById(R.id.iv_image)
        titleView = view.findViewById(R.id.tv_title)
    }


    /**
     * The image becomes a size by size square, and the title gets the same width with wrap-content
     * height. New params objects replace any margins set in the layout.
     */
    fun setImageSize(size: Int) {
        imageView!!.layoutParams =
            LayoutParams(size, size)
        titleView!!.layoutParams =
            LayoutParams(size, LayoutParams.WRAP_CONTENT)

    }

    fun setInfo(model: Topic) {
        // The topic picture URL goes through AppUtil.appendImageSuffix before Glide loads it, and
        // the image is center-cropped into the square.
        Glide.with(context).load(AppUtil.appendImageSuffix(model.topicPic))
            .apply(RequestOptions().centerCrop())
            .into(imageView!!)
        titleView!!.text = model.topicTitle
    }

    /**
     * The map is created on first use. A null lookup result still reads back as null, so a missing
     * id is searched again on every call.
     */
    fun findViewCached(resId: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        var result = viewCache!![resId]
        if (result == null) {
            result = findViewById(resId)
            viewCache!!.put(resId, result)
        }
        return result
    }

    fun clearCache() {
        viewCache?.clear()
    }

}

/*
 * A list row built on RelativeLayout that inflates its own layout and fills it from a Topic: a
 * circle-cropped cover, the text fields and a follow toggle label. The constructors inflate first,
 * so the child views exist before setInfo or updateFollow look them up. All lookups go through a
 * lazily created id-to-view cache. The follow tap hands the model and row position back to the
 * caller.
 */
package com.elmetro.ring.activity.topic.view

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
import com.elmetro.ring.model.Topic
import com.elmetro.ring.util.bindNoDoubleClick

class RecommendTopicItem : RelativeLayout{

    constructor (context: Context) : super(context) {
        initView()
    }

    constructor (context: Context, attrs: AttributeSet) : super(context, attrs) {
        initView()
    }

    constructor (context: Context, attrs: AttributeSet, defStyleAttr:Int) : super(context, attrs,defStyleAttr){
        initView()
    }

    /**
     * Passing this as root attaches the layout's children directly under this view.
     */
    fun initView(){
        LayoutInflater.from(context).inflate(R.layout.recommend_topic_item,this)

    }

    /**
     * position is not used here; it only travels back through followTopic so the caller can tell
     * which row was tapped.
     */
    fun setInfo(model:Topic,position:Int,followTopic:(model:Topic,position:Int)->Unit){
        Glide.with(context)
            .load(model.topicPic)
            .apply(RequestOptions().centerCrop().transform(CropCircleTransformation(context)))
            .into(findCachedViewById(R.id.iv_cover) as ImageView)

        (findCachedViewById(R.id.tv_title) as TextView).text = model.topicTitle
        (findCachedViewById(R.id.tv_intro) as TextView).text = model.description
        (findCachedViewById(R.id.tv_scan_num) as TextView).text = model.scanNum
        (findCachedViewById(R.id.tv_participator_num) as TextView).text = model.participatorNum
        // "1" marks a topic the user already follows
        (findCachedViewById(R.id.tv_follow) as TextView).setText(if ("1" == model.isFollow) "取消关注" else "关注")


        (this.findCachedViewById(R.id.tv_follow) as TextView).bindNoDoubleClick {
            followTopic.invoke(model,position)
        }
    }


    /**
     * Only the label changes, read from model.isFollow, so the model must already hold the new
     * follow state.
     */
    fun updateFollow(model:Topic){
        (findCachedViewById(R.id.tv_follow) as TextView).setText(if ("1" == model.isFollow) "取消关注" else "关注")
    }



    // Caches views looked up by id so findViewById runs once per id
    private var viewCache: HashMap<Int, View>? = null

     fun findCachedViewById(id: Int): View? {
        if (viewCache == null)
            viewCache = HashMap()
        // A null result is not kept, so an id missing from the layout is searched again on every
        // call.
        if (viewCache!![id] == null) viewCache!![id] = findViewById(id)
        return viewCache!![id]
    }



    /**
     * After clearing, the next lookup of each id calls findViewById again.
     */
    fun clearViewCache() {
        viewCache?.clear()
    }


}

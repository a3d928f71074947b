/*
 * Turns a post's reply bar into three actions, reply, praise and collect, each gated by a login
 * check that needs the hosting Context to be an Activity. The caller sets postInfo and flag, then
 * calls initContent, which binds the click handlers and paints the current counts and icons. A
 * praise or collect tap sends the opposite of the current state to CommunityApi. On success the
 * bean, label and icon are updated in place and a DrEvent is posted with the bean. Views are
 * looked up once through findViewCached and reused afterwards.
 */
package com.elmetro.ring.activity.topic.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.elmetro.ring.R
import com.elmetro.ring.activity.main.event.DrEvent
import com.elmetro.ring.activity.question.tool.OnReplyListener
import com.elmetro.ring.api.CommunityApi
import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.util.AppUtil
import com.elmetro.ring.util.DrAction
import com.elmetro.ring.util.DringUtil
import com.elmetro.ring.util.RequestCode
import com.elmetro.ring.util.UserUtil
import com.elmetro.ring.util.bindNoDoubleClickListener
import com.elmetro.ring.util.postEvent

class PostReplyLayout : LinearLayout {
    // true while no collect / praise request is in flight
    private var collectRequesting = true
    private var praiseRequesting = true
    /**
     * Must be set before initContent or any tap; every access uses !!. Successful requests modify
     * this same object, and the posted events carry it.
     */
    var postInfo: PostInfoBean? = null
    /**
     * Passed unchanged as the first argument to both CommunityApi calls.
     */
    var flag = 0
    private var viewCache: HashMap<Int, View>? = null
    /**
     * The layout is inflated into this view itself, so findViewById on this finds the reply,
     * praise and collect ids.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        LayoutInflater.from(context).inflate(R.layout.post_detail_content_reply, this)
    }

    fun initContent(onReplyListener: OnReplyListener) {
        (findViewCached(R.id.tv_post) as TextView).bindNoDoubleClickListener {
            // The reply callback runs only when checkLogin returns true for RequestCode.code234.
            if (UserUtil.checkLogin(context as Activity, RequestCode.code234)) {
                onReplyListener.onReply()
            }
        }
        (findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView).bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity, RequestCode.code231)) {
                // Only the exact string "0" counts as not praised. Any other value sends "0",
                // which removes the praise.
                if (postInfo!!.isPraise == "0") {
                    requestPraise("1")
                } else
                    requestPraise("0")
            }
        }
        (findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView).bindNoDoubleClickListener {
            if (UserUtil.checkLogin(context as Activity, RequestCode.code231)) {
                if (postInfo!!.isCollect == "0")
                    requestCollect("1")
                else
                    requestCollect("0")
            }
        }
        (findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView).text = postInfo!!.praiseNum
        (findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView).text = postInfo!!.collectNum
        if (postInfo!!.isPraise == "0") {
            DringUtil.setLeftDrawable(R.drawable.ic_comm_praise_big, findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView)
        } else
            DringUtil.setLeftDrawable(R.drawable.ic_comm_praise_press_big, findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView)

        if (postInfo!!.isCollect == "0")
            DringUtil.setLeftDrawable(R.drawable.ic_comm_collect_star, findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView)
        else
            DringUtil.setLeftDrawable(R.drawable.ic_comm_collect_star_press, findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView)
    }

    private fun requestCollect(value: String) {
        // A tap while a collect request is still pending is dropped, not queued.
        if (collectRequesting) {
            collectRequesting = false
            CommunityApi.addTopicPostCollect(flag, postInfo!!.id, value, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    // The guard is reopened on both success and error, so the button works again
                    // whichever way the call ends.
                    collectRequesting = true
                    // The bean is changed only after the server accepts the request, never before.
                    if (value == "1") {
                        postInfo!!.isCollect = "1"
                        // For example, collectNum "12" becomes "13" after collecting, and undoing
                        // it goes back to "12".
                        postInfo!!.collectNum = (postInfo!!.collectNum.toInt() + 1).toString()
                        (findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView).text = postInfo!!.collectNum
                        DringUtil.setLeftDrawable(R.drawable.ic_comm_collect_star_press, findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView)
                        // A toast is shown only when collecting. Removing the collect updates the
                        // view without one.
                        AppUtil.showToastOnMainThread("收藏成功")

                    } else {
                        postInfo!!.isCollect = "0"
                        postInfo!!.collectNum = (postInfo!!.collectNum.toInt() - 1).toString()
                        (findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView).text = postInfo!!.collectNum
                        DringUtil.setLeftDrawable(R.drawable.ic_comm_collect_star, findViewCached(R.id.tv_detail_collect) as DrawableCenterTextView)
                    }
                    // The event is posted after the view update in both branches and carries the
                    // post id and the updated bean.
                    postEvent(DrEvent(DrAction.changeHotTopicCollect, postInfo!!.id, postInfo))
                }

                override fun onError(msg: String?, code: Int) {
                    // Nothing local was changed before the request, so an error only shows the
                    // server message.
                    collectRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * Works like requestCollect, but uses its own guard, so a praise request and a collect request
     * can be in flight together.
     */
    private fun requestPraise(value: String) {
        if (praiseRequesting) {
            praiseRequesting = false
            CommunityApi.addTopicPostPraise(flag, postInfo!!.id, value, object : CallbackListener {
                override fun onSuccess(data: Any?, msg: String?) {
                    praiseRequesting = true
                    if (value == "1") {
                        postInfo!!.isPraise = "1"
                        postInfo!!.praiseNum = (postInfo!!.praiseNum.toInt() + 1).toString()
                        (findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView).text = postInfo!!.praiseNum
                        DringUtil.setLeftDrawable(R.drawable.ic_comm_praise_press_big, findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView)
                        AppUtil.showToastOnMainThread("点赞成功")
                    } else {
                        postInfo!!.isPraise = "0"
                        postInfo!!.praiseNum = (postInfo!!.praiseNum.toInt() - 1).toString()
                        (findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView).text = postInfo!!.praiseNum
                        DringUtil.setLeftDrawable(R.drawable.ic_comm_praise_big, findViewCached(R.id.tv_detail_praise) as DrawableCenterTextView)
                    }

                    postEvent(DrEvent(DrAction.changeHotTopicPraise, postInfo!!.id, postInfo))
                }

                override fun onError(msg: String?, code: Int) {
                    praiseRequesting = true
                    AppUtil.showToastOnMainThread(msg)
                }
            })
        }
    }

    /**
     * The map is created on first use. A null lookup result is stored but still reads back as
     * null, so a missing id is searched again on every call.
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

    /**
     * Later calls then search the view tree again and refill the map.
     */
    fun clearCache() {
        viewCache?.clear()
    }
}

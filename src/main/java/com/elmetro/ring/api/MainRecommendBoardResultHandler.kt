/*
 * Sends a paged recommended-post response either to the event bus or to the listener, depending on
 * whether a listener was given at construction. With no listener, it posts a
 * CommunitySearchPostEvent carrying the page list and total count. With a listener, a successful
 * response that has a result calls onSuccess(list, count as string), and any other response calls
 * onError.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunitySearchPostEvent
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

class MainRecommendBoardResultHandler(private val listener: CallbackListener?) {

    /**
     * 若listener为null：
     * result:PostList
     * 返回贴子信息列表，post CommunitySearchPostEvent
     *
     * 若listener不为null：
     * 返回贴子信息列表
     * @param responseResult
     */
    fun dispatchRecommendPosts(responseResult: ResponseResult<*>) {
        // The event path never checks isSuccess, so subscribers get the page data of every
        // response.
        if (listener == null) {
            val pageData = responseResult.pageData
            EventBus.getDefault().post(
                CommunitySearchPostEvent(
                    pageData.listOrEmpty as MutableList<PostInfo>,
                    pageData.totalCount
                )
            )
        } else {
            if (responseResult.isSuccess && responseResult.hasResult()) {
                val pageData = responseResult.pageData
                listener?.onSuccess(pageData.listOrEmpty as MutableList<PostInfo>, pageData.totalCount.toString())
            } else {
                listener!!.onError(responseResult.message, responseResult.status)
            }
        }
    }
}

/*
 * Posts a UserPostEvent carrying the page's post list, its total count and the action string given
 * at construction.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.UserPostEvent
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

class UserPostListResultHandler(private val action: String) {

    /**
     * 返回的结果为postList，postUserPostsEvent 当前event为UserPostEvent
     * @param responseResult
     */
    fun postUserPostsEvent(responseResult: ResponseResult<*>) {
        // No success check is made, so a failed response still produces an event.
        val pageData = responseResult.pageData

        EventBus.getDefault().post(
            UserPostEvent(
                pageData.listOrEmpty as MutableList<PostInfo>,
                pageData.totalCount, action
            )
        )
    }
}

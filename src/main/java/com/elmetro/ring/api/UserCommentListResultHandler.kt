/*
 * Posts a UserCommentEvent carrying the page's comment list, its total count and the action string
 * given at construction.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.UserCommentEvent
import com.elmetro.ring.model.Comment
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

class UserCommentListResultHandler(private val action: String) {
    /**
     * 返回的结果为评论List，postUserCommentsEvent 当前event为UserCommentEvent
     * @param responseResult
     */
    fun postUserCommentsEvent(responseResult: ResponseResult<*>) {
        // The event is posted for every response, whether or not it succeeded.
        val pageData = responseResult.pageData
        EventBus.getDefault().post(
            UserCommentEvent(
                pageData.listOrEmpty as MutableList<Comment>, pageData.totalCount, action
            )
        )
    }
}

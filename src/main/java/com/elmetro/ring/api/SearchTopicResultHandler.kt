/*
 * Posts a CommunitySearchTopicEvent carrying a page of topics, its total count and the action
 * string given at construction, which subscribers can use to match the page to its request.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunitySearchTopicEvent
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

class SearchTopicResultHandler(private val action: String) {

    /**
     * 返回的结果为topicList，postSearchTopicEvent 当前event为CommunitySearchTopicEvent
     * @param responseResult
     */
    fun postSearchTopicEvent(responseResult: ResponseResult<*>) {
        // No success check is made, so an event is posted for every response.
        val pageData = responseResult.pageData
        EventBus.getDefault().post(
            CommunitySearchTopicEvent(
                pageData.listOrEmpty as MutableList<Topic>,
                pageData.totalCount, action
            )
        )
    }
}

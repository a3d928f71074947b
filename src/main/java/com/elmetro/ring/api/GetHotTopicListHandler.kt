/*
 * Posts a result's topic list, its totalCount and the action given at construction as a
 * HotTopicListEvent on the default EventBus.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.HotTopicListEvent
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal class GetHotTopicListHandler(private val action: String) {
    fun handleResult(responseResult: ResponseResult<*>) {
        // The page data is read once, so the list and the total come from the same object.
        val pageData = responseResult.pageData
        EventBus.getDefault().post(HotTopicListEvent(pageData.listOrEmpty as MutableList<Topic>, pageData.totalCount, action))
    }
}

/*
 * Posts a page of posts for the topic given at construction as a HotTopicDetailPostEvent on the
 * default EventBus, with no status check.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.HotTopicDetailPostEvent
import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal class GetTopicContentListHandler(private val topic: Topic) {
    fun handleResult(responseResult: ResponseResult<*>) {
        val pageData = responseResult.pageData
        // The list and totalCount come from the same page data, alongside the constructor's topic.
        EventBus.getDefault().post(HotTopicDetailPostEvent(pageData.listOrEmpty as MutableList<PostInfo>, topic, pageData.totalCount))
    }
}

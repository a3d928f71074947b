/*
 * Posts a result's Topic as a HotTopicDetailEvent on the default EventBus, whatever the status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.HotTopicDetailEvent
import com.elmetro.ring.model.Topic
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal object GetHotTopicDetailHandler {
    fun handleResult(responseResult: ResponseResult<*>) {
        // A null result posts an event that carries null.
        EventBus.getDefault().post(HotTopicDetailEvent(responseResult.result as Topic?))
    }
}

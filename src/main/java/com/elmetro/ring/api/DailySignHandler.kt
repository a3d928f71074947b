/*
 * Posts a DailySignEvent on the default EventBus carrying only the call's status and message,
 * whatever the status; the result body is dropped.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.DailySignEvent
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal object DailySignHandler {
    fun handleResult(responseResult: ResponseResult<*>) {
        EventBus.getDefault().post(DailySignEvent(responseResult.status, responseResult.message))
    }
}

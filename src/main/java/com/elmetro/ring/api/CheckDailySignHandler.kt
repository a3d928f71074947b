/*
 * Turns a daily-sign check response into a CheckDailySignEvent on the default EventBus, whatever
 * the status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CheckDailySignEvent
import com.elmetro.ring.okhttp.ResponseResult
import com.google.gson.JsonObject
import org.greenrobot.eventbus.EventBus

internal object CheckDailySignHandler {
    fun handleResult(responseResult: ResponseResult<*>) {
        // A null result or a missing is_veteran key gives a null flag, while the status and
        // message pass through unchanged.
        EventBus.getDefault().post(CheckDailySignEvent((responseResult.result as JsonObject?)?.get("is_veteran")?.asString, responseResult.status, responseResult.message))
    }
}

/*
 * Posts the talent list from a result as a CommunityHotTalentEvent on the default EventBus, with
 * no status check.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunityHotTalentEvent
import com.elmetro.ring.model.Talent
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal object GetHotTalentListHandler {
    fun handleResult(responseResult: ResponseResult<*>) {
        EventBus.getDefault().post(CommunityHotTalentEvent(responseResult.pageData.listOrEmpty as MutableList<Talent>))
    }
}

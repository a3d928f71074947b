/*
 * A singleton that posts a CommunitySearchUserEvent with the page's talent list and total count
 * for each response it receives, without checking for success.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunitySearchUserEvent
import com.elmetro.ring.model.Talent
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

object SearchUserResultHandler {
    /**
     * 返回的结果为talentList，postSearchUserEvent 当前event为CommunitySearchUserEvent
     * @param responseResult
     */
    fun postSearchUserEvent(responseResult: ResponseResult<*>) {
        val pageData = responseResult.pageData
        // The cast checks only that the value is a MutableList; the element types are not verified
        // here.
        EventBus.getDefault().post(CommunitySearchUserEvent(pageData.listOrEmpty as MutableList<Talent>, pageData.totalCount))
    }
}

/*
 * Posts a result's advert list as a CommunityAdvertEvent on the default EventBus, tagged with the
 * type given at construction, whatever the status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunityAdvertEvent
import com.elmetro.ring.model.Advert
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal class GetAdvertListHandler(private val type: Int) {
    fun handleResult(responseResult: ResponseResult<*>) {
        EventBus.getDefault().post(CommunityAdvertEvent(responseResult.pageData.listOrEmpty as MutableList<Advert>, type))
    }
}

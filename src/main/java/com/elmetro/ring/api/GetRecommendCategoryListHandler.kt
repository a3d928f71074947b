/*
 * Posts the category list from a result as a CommunityRecommendCategoryEvent on the default
 * EventBus, without any status check.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.CommunityRecommendCategoryEvent
import com.elmetro.ring.model.Category
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal object GetRecommendCategoryListHandler {
    fun handleResult(responseResult: ResponseResult<*>) {
        EventBus.getDefault().post(CommunityRecommendCategoryEvent(responseResult.pageData.listOrEmpty as MutableList<Category>))
    }
}

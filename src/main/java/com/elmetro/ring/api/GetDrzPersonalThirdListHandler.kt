/*
 * Hands a result's page data to the PageCall given at construction without looking at the status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.PostInfoBean
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.ResponseResult

internal class GetDrzPersonalThirdListHandler(private val call: PageCall<PostInfoBean>) {
    fun handleResult(responseResult: ResponseResult<*>) {
        // The cast is unchecked at runtime, so a wrong element type only surfaces when items are
        // read.
        val pageData = responseResult.pageData as PageData<PostInfoBean>
        call.onPageLoaded(pageData)
    }
}

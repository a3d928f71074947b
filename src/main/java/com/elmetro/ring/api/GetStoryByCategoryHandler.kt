/*
 * Hands a result's page data of stories to the PageCall given at construction, without checking
 * the status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Story
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.ResponseResult

internal class GetStoryByCategoryHandler(private val call: PageCall<Story>) {
    fun handleResult(responseResult: ResponseResult<*>) {
        // The cast is unchecked because of erasure, so the element type is not verified here.
        val pageData = responseResult.pageData as PageData<Story>
        call.onPageLoaded(pageData)
    }
}

/*
 * Hands a result's page data to the PageCall given at construction, with no status check.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.PostInfo
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.ResponseResult

internal class GetActiveListHandler(private val call: PageCall<PostInfo>) {
    fun handleResult(responseResult: ResponseResult<*>) {
        // The cast is unchecked because of erasure, so the element type is only checked when items
        // are read.
        val pageData = responseResult.pageData as PageData<PostInfo>
        call.onPageLoaded(pageData)
    }
}

/*
 * Hands a result's page data of categories to the PageCall given at construction, whatever the
 * status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Category
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.ResponseResult

internal class GetStoryCategoryListHandler(private val call: PageCall<Category>) {
    fun handleResult(responseResult: ResponseResult<*>) {
        // The cast is unchecked at runtime, so a wrong element type fails only when items are
        // read.
        val pageData = responseResult.pageData as PageData<Category>
        call.onPageLoaded(pageData)
    }
}

/*
 * Adapts a paged ResponseResult into a PageCall callback for follow lists, as the completion
 * handler of DrzApi.getFollows.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Follow
import com.elmetro.ring.okhttp.PageCall
import com.elmetro.ring.okhttp.PageData
import com.elmetro.ring.okhttp.ResponseResult

internal class FollowPageDeliverer(private val listener: PageCall<Follow>)
    : (ResponseResult<*>) -> Unit {

    override fun invoke(result: ResponseResult<*>) {
        deliverFollowPage(result)
    }

    private fun deliverFollowPage(result: ResponseResult<*>) {
        // The cast checks only PageData at runtime; the Follow element type is not verified.
        val pageData = result.pageData as PageData<Follow>
        listener.onPageLoaded(pageData)
    }

}

/*
 * Passes a page of comments and the total count, as a string, to the listener's onSuccess when the
 * response succeeded and has a result. Otherwise it calls onError with the message and status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.model.Comment
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult

class TopicPostCommentsResultHandler(private val listener: CallbackListener) {

    /**
     * listener，onSuccess(comments:List<Comment>, totalCount:String)
     * 得到评论列表时，handle该评论列表
     * @param responseResult
     */
    fun onCommentsResult(responseResult: ResponseResult<*>) {
        if (responseResult.isSuccess && responseResult.hasResult()) {
            val pageData = responseResult.pageData
            // A total count of 42 reaches the listener as "42".
            listener.onSuccess(pageData.listOrEmpty as MutableList<Comment>, pageData.totalCount.toString())
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}

/*
 * Forwards a comment-praise response to the listener: onSuccess with the raw result when the
 * status equals RetrofitApi.successCode, otherwise onError.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi

class PraiseTopicCommentResultHandler(private val listener: CallbackListener) {
    /**
     * 对评论点赞
     */

    fun onPraiseResult(responseResult: ResponseResult<*>) {
        // Only the status code is compared, so a response with no result still counts as success.
        if (responseResult.status == RetrofitApi.successCode) {
            listener.onSuccess(responseResult.result, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}

/*
 * Gives the raw result of a post-detail response and its message to the listener's onSuccess when
 * the response succeeded and has a result, and otherwise calls onError. No parsing is done, so the
 * listener receives the untyped result.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult

class TopicPostDetailResultHandler(private val listener: CallbackListener) {
    /**
     * listener，onSuccess(result, message:String)
     * 得到贴子详情信息时，handle该贴子信息
     * @param responseResult
     */
    fun onTopicPostDetailResult(responseResult: ResponseResult<*>) {
        if (responseResult.isSuccess && responseResult.hasResult()) {
            listener.onSuccess(responseResult.result, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}

/*
 * Forwards a topic comment response to a CallbackListener, passing the raw result on success and
 * the message and status otherwise.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi

internal class TopicCommentForwarder(
        private val listener: CallbackListener
) : (ResponseResult<*>) -> Unit {

    override fun invoke(result: ResponseResult<*>) {
        forwardCommentResult(result)
    }

    private fun forwardCommentResult(result: ResponseResult<*>) {
        // Success is judged by comparing status with RetrofitApi.successCode, not by isSuccess.
        if (result.status == RetrofitApi.successCode) {
            listener.onSuccess(result.result, result.message)
        } else {
            listener.onError(result.message, result.status)
        }
    }

}

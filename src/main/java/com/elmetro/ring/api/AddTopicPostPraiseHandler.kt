/*
 * Routes a call's result to the listener by status. A status equal to RetrofitApi.successCode
 * calls onSuccess with the result and message; any other status calls onError with the message and
 * status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi

internal class AddTopicPostPraiseHandler(private val listener: CallbackListener) {
    fun handleResult(responseResult: ResponseResult<*>) {
        if (responseResult.status == RetrofitApi.successCode) {
            listener.onSuccess(responseResult.result, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}

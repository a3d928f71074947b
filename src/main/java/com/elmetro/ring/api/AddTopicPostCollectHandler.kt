/*
 * Splits a call's result by status. When the status equals RetrofitApi.successCode, the listener's
 * onSuccess gets the result and message; otherwise onError gets the message and status.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi

internal class AddTopicPostCollectHandler(private val listener: CallbackListener) {
    fun handleResult(responseResult: ResponseResult<*>) {
        if (responseResult.status == RetrofitApi.successCode) {
            listener.onSuccess(responseResult.result, responseResult.message)
        } else {
            listener.onError(responseResult.message, responseResult.status)
        }
    }
}

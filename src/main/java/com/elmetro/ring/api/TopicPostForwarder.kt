/*
 * Forwards a topic post response to a CallbackListener: when status equals
 * RetrofitApi.successCode, the raw result and message go to onSuccess; otherwise the message and
 * status go to onError.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import com.elmetro.ring.okhttp.RetrofitApi

internal class TopicPostForwarder(
        private val listener: CallbackListener
)  : (ResponseResult<*>) -> Unit {

    override fun invoke(result: ResponseResult<*>) {
        forwardPostResult(result)
    }

    private fun forwardPostResult(result: ResponseResult<*>) {
        if (result.status == RetrofitApi.successCode) {
            listener.onSuccess(result.result, result.message)
        } else {
            listener.onError(result.message, result.status)
        }
    }

}

/*
 * Passes every finished call's result, success or failure alike, unchanged to the listener given
 * at construction.
 */
package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallListener
import com.elmetro.ring.okhttp.ResponseResult

internal class AddActiveCollectHandler(private val listener: CallListener) {
    fun handleResult(responseResult: ResponseResult<*>) {
        listener.onResult(responseResult)
    }
}

/*
 * Callback that receives one ResponseResult of any element type.
 */
package com.elmetro.ring.okhttp

interface CallListener{
    fun onResult(response: ResponseResult<*>)
}

/*
 * Reports success with a payload and text, or an error with a status.
 */
package com.elmetro.ring.okhttp

interface CallbackListener {
    fun onSuccess(obj:Any?, ret:String?)
    fun onError(ret:String?, status:Int)
}

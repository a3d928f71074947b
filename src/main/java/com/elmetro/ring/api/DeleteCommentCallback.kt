package com.elmetro.ring.api

import com.elmetro.ring.okhttp.CallbackListener

/**
 * Fits wherever a CallbackListener is required but no reaction is wanted.
 */
class DeleteCommentCallback : CallbackListener {
    // The outcome of deleting a comment is ignored.
    override fun onSuccess(data: Any?, message: String?) {}

    override fun onError(message: String?, status: Int) {}
}

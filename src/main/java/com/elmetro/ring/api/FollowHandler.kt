/*
 * Receives the result of an add-follow request and sends it either to the given callback listener
 * or, when none was supplied, to EventBus as a FollowUserEvent carrying position, model, type,
 * status and message.
 */
package com.elmetro.ring.api

import com.elmetro.ring.activity.community.event.FollowUserEvent
import com.elmetro.ring.model.Follow
import com.elmetro.ring.okhttp.CallbackListener
import com.elmetro.ring.okhttp.ResponseResult
import org.greenrobot.eventbus.EventBus

internal class FollowHandler(
        private val l: CallbackListener?,
        private val type: Int,
        private val follow: Follow,
        private val position: Int
) : (ResponseResult<*>) -> Unit {

    override fun invoke(result: ResponseResult<*>) {
        handleFollowResult(result)
    }

    private fun handleFollowResult(result: ResponseResult<*>) {
        if (l == null) {
            // Without a listener the result is broadcast as an event
            EventBus.getDefault().post(FollowUserEvent(position, follow, type, result.status, result.message))
        } else {
            // On success, onSuccess gets a null result, so only the message reaches the caller.
            if (result.isSuccess) {
                l.onSuccess(null, result.message)
            } else {
                l.onError(result.message, result.status)
            }
        }
    }

}
